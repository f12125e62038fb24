package com.atlassian.jira.plugin.issuetabpanel;

/*
 * Stand-in for IssueAction of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface IssueAction {

	/** The HTML the issue page shows for this entry. */
	String getHtml();

	java.util.Date getTimePerformed();

	boolean isDisplayActionAllTab();
}
