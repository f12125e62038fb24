/*
 * Serializable bean carrying only the three fields shared by the step beans here (name,
 * description and necessary-condition text), with no step-specific setting. Each starts as an
 * empty string, so getters return "" until set.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step that does nothing.
 */
public class DummyStepFacade implements Serializable {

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
