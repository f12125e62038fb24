package com.atlassian.jira.issue.tabpanels;

/*
 * Stand-in for GenericMessageAction of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public class GenericMessageAction implements com.atlassian.jira.plugin.issuetabpanel.IssueAction {

	private final String message;

	public GenericMessageAction(String message) {
		this.message = message;
	}

	@Override
	public String getHtml() {
		return message;
	}

	@Override
	public java.util.Date getTimePerformed() {
		return new java.util.Date();
	}

	@Override
	public boolean isDisplayActionAllTab() {
		return true;
	}
}
