package com.atlassian.jira.plugin.issuetabpanel;

/*
 * Stand-in for AbstractIssueAction of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public abstract class AbstractIssueAction implements IssueAction {

	protected final IssueTabPanelModuleDescriptor descriptor;

	public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/** Fills the parameters the "view" template is rendered with. */
	@SuppressWarnings("rawtypes")
	protected abstract void populateVelocityParams(java.util.Map params);

	@Override
	@SuppressWarnings("unchecked")
	public String getHtml() {
		@SuppressWarnings("rawtypes")
		java.util.Map params = new java.util.HashMap();
		populateVelocityParams(params);
		return descriptor.getHtml("view", params);
	}
}
