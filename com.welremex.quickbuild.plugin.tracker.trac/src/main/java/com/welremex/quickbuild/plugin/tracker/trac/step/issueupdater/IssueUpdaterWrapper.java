/*
 * Holds one TracIssueUpdater as a serializable, editable property. @NotNull requires an updater to
 * be chosen before the step is valid.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class IssueUpdaterWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private TracIssueUpdater updater;

	@Editable(name="Specify How to Determine Issues for Updating")
	@NotNull
	public TracIssueUpdater getUpdater() {
		return updater;
	}

	public void setUpdater(TracIssueUpdater updater) {
		this.updater = updater;
	}

}
