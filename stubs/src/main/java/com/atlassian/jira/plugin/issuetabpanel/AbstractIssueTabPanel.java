package com.atlassian.jira.plugin.issuetabpanel;

/*
 * Stand-in for AbstractIssueTabPanel of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public abstract class AbstractIssueTabPanel {

	protected IssueTabPanelModuleDescriptor descriptor;

	/** Called by the host once the module is loaded. */
	public void init(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
