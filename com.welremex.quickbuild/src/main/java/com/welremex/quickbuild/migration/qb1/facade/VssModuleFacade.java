package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A project path of a VSS repository with the directory to get it into.
 */
public class VssModuleFacade implements Serializable {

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

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
