/*
 * Serves the shared tracker REST operations under the /jira path, giving the base resource the
 * issue category registered for the plugin class so it works on this tracker's issues.
 */
package com.welremex.quickbuild.plugin.tracker.jira.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerResource;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;

import javax.ws.rs.Path;

@SuppressWarnings("serial")
@Path("/jira")
public class JiraRestResource extends TrackerResource {

	@Override
	protected IssueCategory getCategory() {
		return (IssueCategory) ReportHelper.getCategory(JiraPlugin.class);
	}

}
