/*
 * Serves the shared tracker REST endpoints under the "/teamforge" path, bound to the TeamForge
 * issue category, which it looks up through ReportHelper by the plugin class.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerResource;

import javax.ws.rs.Path;

@Path("/teamforge")
public class CTFRestResource extends TrackerResource {

	@Override
	protected IssueCategory getCategory() {
		// The lookup returns a general category, which is cast; it must be an IssueCategory for
		// this resource to work.
		return (IssueCategory) ReportHelper.getCategory(CTFPlugin.class);
	}

}
