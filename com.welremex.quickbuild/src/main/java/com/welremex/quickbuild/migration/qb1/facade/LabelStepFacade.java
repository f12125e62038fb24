/*
 * Holds a 1.x labelling step as a serializable bean: the label expression and comment to apply,
 * plus the common step name, description and necessary-condition text. Every field is a string
 * starting as "", so getters return empty text until set.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step labelling the checked out repositories.
 */
public class LabelStepFacade implements Serializable {

	/**
	 * Kept as raw expression text; nothing in this bean evaluates it, so it is carried as written.
	 */
	private String labelExpression = "";

	public String getLabelExpression() {
		return labelExpression;
	}

	public void setLabelExpression(String labelExpression) {
		this.labelExpression = labelExpression;
	}

	private String comment = "";

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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
