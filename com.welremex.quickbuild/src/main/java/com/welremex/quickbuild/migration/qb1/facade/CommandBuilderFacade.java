/*
 * Holds a 1.x command-line builder as a serializable bean: the command, its working directory, a
 * success condition, environment variables and a wait flag, which starts false.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A builder running a command line.
 */
public class CommandBuilderFacade implements Serializable {

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String command = "";

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	private String dirToRunCmd = "";

	public String getDirToRunCmd() {
		return dirToRunCmd;
	}

	public void setDirToRunCmd(String dirToRunCmd) {
		this.dirToRunCmd = dirToRunCmd;
	}

	private String buildSuccessCondition = "";

	public String getBuildSuccessCondition() {
		return buildSuccessCondition;
	}

	public void setBuildSuccessCondition(String buildSuccessCondition) {
		this.buildSuccessCondition = buildSuccessCondition;
	}

	/**
	 * Environment variable names to values, in insertion order when created here.
	 */
	private java.util.Map environments;

	/**
	 * Never returns null: a missing map is replaced by an empty LinkedHashMap on the first call,
	 * and later calls return that same live map, so entries put into the result are kept. A null
	 * passed to the setter is undone the same way on the next get.
	 */
	public java.util.Map getEnvironments() {
		if (environments == null)
			environments = new java.util.LinkedHashMap();
		return environments;
	}

	public void setEnvironments(java.util.Map environments) {
		this.environments = environments;
	}

	private boolean waitForFinishing;

	public boolean isWaitForFinishing() {
		return waitForFinishing;
	}

	public void setWaitForFinishing(boolean waitForFinishing) {
		this.waitForFinishing = waitForFinishing;
	}

}
