/*
 * Exposes the tracker REST operations of TrackerResource under the /github path, bound to the
 * issue category that ReportHelper returns for GitHubPlugin.
 */
package com.welremex.quickbuild.plugin.scm.github.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.scm.github.GitHubPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.rest.TrackerResource;

import javax.ws.rs.Path;

@Path("/github")
public class GitHubIssueRestResource extends TrackerResource {

	@Override
	protected IssueCategory getCategory() {
		return (IssueCategory) ReportHelper.getCategory(GitHubPlugin.class);
	}

}
