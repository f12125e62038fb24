/*
 * Exposes the shared tracker REST endpoints under the /trac path, scoped to the Trac plugin's
 * category.
 */
package com.welremex.quickbuild.plugin.tracker.trac.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerResource;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;

import javax.ws.rs.Path;

@Path("/trac")
public class TracRestResource extends TrackerResource {

	@Override
	protected IssueCategory getCategory() {
		// Throws ClassCastException if the plugin category is not an IssueCategory.
		return (IssueCategory) ReportHelper.getCategory(TracPlugin.class);
	}

}
