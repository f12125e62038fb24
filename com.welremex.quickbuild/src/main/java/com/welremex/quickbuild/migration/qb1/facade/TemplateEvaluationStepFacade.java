/*
 * Serializable bean for a template evaluation step: the template text, where the evaluated output
 * is saved, an extra path for the resource loader, and the step's name, description and necessary
 * condition. Each field starts as an empty string and each setter stores what it gets, null
 * included, so a getter returns null only after null was set.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step evaluating a Velocity template and saving the result.
 */
public class TemplateEvaluationStepFacade implements Serializable {

	private String template = "";

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	private String savePath = "";

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	private String additionalResourceLoaderPath = "";

	public String getAdditionalResourceLoaderPath() {
		return additionalResourceLoaderPath;
	}

	public void setAdditionalResourceLoaderPath(String additionalResourceLoaderPath) {
		this.additionalResourceLoaderPath = additionalResourceLoaderPath;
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

	/**
	 * This step keeps only a necessary condition; unlike SerialStepFacade it has no success
	 * condition.
	 */
	private String stepNecessaryCondition = "";

	public String getStepNecessaryCondition() {
		return stepNecessaryCondition;
	}

	public void setStepNecessaryCondition(String stepNecessaryCondition) {
		this.stepNecessaryCondition = stepNecessaryCondition;
	}

}
