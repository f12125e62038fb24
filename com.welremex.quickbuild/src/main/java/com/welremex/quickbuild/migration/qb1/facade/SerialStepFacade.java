/*
 * Holds the settings of a serial step as a serializable bean: a list of member step names, plus a
 * name, a description and two condition strings. Each string field starts as an empty string and
 * the member list is created on first read, so a fresh instance returns no null from its getters.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step running its member steps, given by name, one after another.
 */
public class SerialStepFacade implements Serializable {

	/**
	 * Names of the member steps.
	 */
	private java.util.List members;

	/**
	 * Returns the live list and creates an empty ArrayList when none is set, so adding to the
	 * result changes this facade.
	 */
	public java.util.List getMembers() {
		if (members == null)
			members = new java.util.ArrayList();
		return members;
	}

	/**
	 * Null may be stored here; the next getMembers call then replaces it with a new empty list.
	 */
	public void setMembers(java.util.List members) {
		this.members = members;
	}

	private String stepSuccessCondition = "";

	public String getStepSuccessCondition() {
		return stepSuccessCondition;
	}

	public void setStepSuccessCondition(String stepSuccessCondition) {
		this.stepSuccessCondition = stepSuccessCondition;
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
