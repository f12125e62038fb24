/*
 * Holds the settings of one 1.x build step as a serializable bean: the builder it runs, referred
 * to by name rather than by object, plus the name, description and condition text that each step
 * bean here carries. String fields start as "", so getters return empty text rather than null
 * unless a setter was given null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step running the builder of the given name, looked up along the configuration hierarchy.
 */
public class BuildStepFacade implements Serializable {

	private String builderName = "";

	public String getBuilderName() {
		return builderName;
	}

	public void setBuilderName(String builderName) {
		this.builderName = builderName;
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
