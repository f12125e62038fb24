/*
 * Holds one module of a 1.x CVS repository as a serializable bean: a source path, branch and
 * label, each starting as "" so unset values read as empty strings rather than null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A module of a CVS repository.
 */
public class CvsModuleFacade implements Serializable {

	private String srcPath = "";

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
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

}
