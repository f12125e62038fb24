/*
 * Serializable bean for one Subversion module checkout: source and destination paths, branch,
 * label, revision and a recursion flag. Each string starts as an empty string and the flag as
 * false, and each setter stores its value as given, null included.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A module of a Subversion repository.
 */
public class SvnModuleFacade implements Serializable {

	private String srcPath = "";

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	private String destPath = "";

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	private String branch = "";

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	private String revision = "";

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * A primitive boolean, so an unset flag reads as false and never as null.
	 */
	private boolean recursively;

	public boolean isRecursively() {
		return recursively;
	}

	public void setRecursively(boolean recursively) {
		this.recursively = recursively;
	}

}
