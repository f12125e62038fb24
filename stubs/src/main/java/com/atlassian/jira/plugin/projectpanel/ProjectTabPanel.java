package com.atlassian.jira.plugin.projectpanel;

/*
 * Stand-in for ProjectTabPanel of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface ProjectTabPanel {

	String getHtml(com.atlassian.jira.project.browse.BrowseContext browseContext);

	boolean showPanel(com.atlassian.jira.project.browse.BrowseContext browseContext);
}
