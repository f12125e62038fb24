package com.atlassian.jira.web.action.issue;

/*
 * Stand-in for ViewIssue of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public class ViewIssue extends com.atlassian.jira.web.action.JiraWebActionSupport {

	private static final long serialVersionUID = 1L;

	private static final java.util.Map<String, String> defaults = new java.util.HashMap<String, String>();

	static {
		defaults.put("jira.issue.actions.order", "asc");
	}

	/** The host's default settings; "jira.issue.actions.order" is "asc" unless the host changes it. */
	public com.atlassian.jira.config.properties.ApplicationProperties getApplicationProperties() {
		return new com.atlassian.jira.config.properties.ApplicationProperties() {

			@Override
			public String getDefaultString(String name) {
				synchronized (defaults) {
					return defaults.get(name);
				}
			}
		};
	}

	/** Lets the host harness change a default setting. */
	public static void setDefaultString(String name, String value) {
		synchronized (defaults) {
			defaults.put(name, value);
		}
	}
}
