/*
 * Modification that also records the repo project it belongs to. asString and fromString read and
 * write that project name as the additional info text, in the same way as RepoChangeset.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.plugin.report.changes.extensionpoint.AdditionalInfo;
import com.welremex.quickbuild.repositorysupport.Modification;

public class RepoModification extends Modification implements AdditionalInfo {
	
	private static final long serialVersionUID = 1L;

	private String projectName;
	
	/**
	 * Leaves projectName null until fromString or setProjectName sets it.
	 */
	public RepoModification() {
		
	}
	
	public RepoModification(String projectName) {
		this.projectName = projectName;
	}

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
