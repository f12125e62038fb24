/*
 * REST resource served under /bugzilla that gives the shared tracker resource the issue category
 * registered for the Bugzilla plugin.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerResource;

import javax.ws.rs.Path;

@Path("/bugzilla")
public class BugzillaRest extends TrackerResource {

	@Override
	protected IssueCategory getCategory() {
		// The cast assumes that the plugin's category is an IssueCategory.
		return (IssueCategory) ReportHelper.getCategory(BugzillaPlugin.class);
	}

}
