/*
 * Holds a 1.x failing step as a serializable bean: the message to fail with plus the common step
 * name, description and necessary-condition text. All four fields are strings starting as "", so
 * an unset message reads as empty rather than null; a setter given null stores null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step that fails the build with the given message.
 */
public class FailStepFacade implements Serializable {

	private String failureMessage = "";

	public String getFailureMessage() {
		return failureMessage;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String stepNecessaryCondition = "";

	public String getStepNecessaryCondition() {
		return stepNecessaryCondition;
	}

	public void setStepNecessaryCondition(String stepNecessaryCondition) {
		this.stepNecessaryCondition = stepNecessaryCondition;
	}

}
