/*
 * Serializable holder for one JIRA issue provider, giving the editor a single required slot; the
 * provider stays null until set, which the NotNull constraint rejects on validation.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class IssueProviderWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private JiraIssueProvider provider;

	@Editable(name="Issue Provider")
	@NotNull
	public JiraIssueProvider getProvider() {
		return provider;
	}

	public void setProvider(JiraIssueProvider provider) {
		this.provider = provider;
	}
	
}
