/*
 * Holds the settings of one 1.x checkout step as a serializable bean: the repository to check out,
 * given by its name rather than an object reference, plus the common step name, description and
 * necessary-condition text. Each string starts as "", so an unset field reads as empty, not null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step checking out the repository of the given name.
 */
public class CheckoutStepFacade implements Serializable {

	private String repositoryName = "";

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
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
