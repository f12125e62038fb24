package com.atlassian.jira.plugin.projectpanel;

/*
 * Stand-in for ProjectTabPanelModuleDescriptor of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface ProjectTabPanelModuleDescriptor {

	/** Renders the named view of the tab panel module (a Velocity template) with the parameters. */
	String getHtml(String resourceName, java.util.Map<String, ?> params);
}
