/*
 * Holds one required JIRA issue updater as a serializable, editable property, so the chosen
 * updater can be stored and configured as a unit.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class IssueUpdaterWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private JiraIssueUpdater updater;

	@Editable(name="Issue Updater")
	@NotNull
	public JiraIssueUpdater getUpdater() {
		return updater;
	}

	public void setUpdater(JiraIssueUpdater updater) {
		this.updater = updater;
	}
	
}
