/*
 * Changeset that also records which repo project it came from. The project name is its only extra
 * state, and asString and fromString read and write it as the additional info text, so a round
 * trip through them keeps the name.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.plugin.report.changes.extensionpoint.AdditionalInfo;
import com.welremex.quickbuild.repositorysupport.Changeset;

public class RepoChangeset extends Changeset implements AdditionalInfo {
	
	private static final long serialVersionUID = 1L;

	private String projectName;
	
	/**
	 * Leaves projectName null until fromString or setProjectName sets it.
	 */
	public RepoChangeset() {
		
	}
	
	public RepoChangeset(String projectName) {
		this.projectName = projectName;
	}
	
	/**
	 * @return Name of the project the change belongs to.
	 */
	public String asString() {
		return projectName;
	}

	public void fromString(String str) {
		this.projectName = str;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

}
