/*
 * Carries one issue's per-server build results into the Velocity template of the issue tab. The
 * tab panel builds it with a list whose BuildSets are already sorted. populateVelocityParams hands
 * that list and a Utils helper to the template, and getServer looks up a server by id through the
 * shared QuickBuildManager.
 */
package com.welremex.quickbuild.addons.jira.issuepanel;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.model.BuildSet;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class IssueBuildsAction extends AbstractIssueAction {
	private final List<RestResult<BuildSet>> builds;
	
	private Date timePerformed;
	
	private final QuickBuildManager qbManager;
	
	public IssueBuildsAction(IssueTabPanelModuleDescriptor descriptor, List<RestResult<BuildSet>> builds, QuickBuildManager qbManager) {
		super(descriptor);
		this.builds = builds;
		this.qbManager = qbManager;
	}
	
	public Date getTimePerformed()
	{
		return timePerformed;
	}
	
	public QuickBuild getServer(Long serverId) {
		return qbManager.get(serverId);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected void populateVelocityParams(Map params) {
		// An entry may carry errors instead of a BuildSet, so the template receives both kinds of
		// entry under this key.
		params.put("buildsets", builds);
		params.put("qbutils", new Utils());
	}
	
	/**
	 * Returning false keeps this action out of the combined All tab.
	 */
	public boolean isDisplayActionAllTab() {
		return false;
	}

	
	
}
