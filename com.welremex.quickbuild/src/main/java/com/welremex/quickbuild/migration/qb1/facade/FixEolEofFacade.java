/*
 * Holds a step's settings for files under a source directory as a serializable bean. The fields
 * are name patterns as one string, a recursive flag, a necessary-condition string, a name and a
 * description. All string fields start empty and recursively starts false; setters store values as
 * given.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class FixEolEofFacade implements Serializable {

	private String sourceDir = "";

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String val) {
		this.sourceDir = val;
	}

	/**
	 * Held as a single string; this bean does not split it into separate patterns.
	 */
	private String fileNamePatterns = "";

	public String getFileNamePatterns() {
		return fileNamePatterns;
	}

	public void setFileNamePatterns(String val) {
		this.fileNamePatterns = val;
	}

	private boolean recursively;

	public boolean isRecursively() {
		return recursively;
	}

	public void setRecursively(boolean val) {
		this.recursively = val;
	}

	private String stepNecessaryCondition = "";

	public String getStepNecessaryCondition() {
		return stepNecessaryCondition;
	}

	public void setStepNecessaryCondition(String val) {
		this.stepNecessaryCondition = val;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String val) {
		this.name = val;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String val) {
		this.description = val;
	}

}
