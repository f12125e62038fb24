package com.atlassian.jira.plugin.projectpanel.impl;

/*
 * Stand-in for AbstractProjectTabPanel of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public abstract class AbstractProjectTabPanel implements com.atlassian.jira.plugin.projectpanel.ProjectTabPanel {

	protected final com.atlassian.jira.security.JiraAuthenticationContext authenticationContext;

	protected com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor descriptor;

	public AbstractProjectTabPanel(com.atlassian.jira.security.JiraAuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	/** Called by the host once the module is loaded. */
	public void init(com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
