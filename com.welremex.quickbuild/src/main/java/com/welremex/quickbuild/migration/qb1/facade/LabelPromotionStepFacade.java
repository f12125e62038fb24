/*
 * Describes a label promotion step with plain strings in a serializable bean: the repository name,
 * the label to promote, the destination, a necessary condition, a name and a description. Every
 * field starts empty and setters store values unchanged.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class LabelPromotionStepFacade implements Serializable {

	private String repositoryName = "";

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String val) {
		this.repositoryName = val;
	}

	private String labelToPromote = "";

	public String getLabelToPromote() {
		return labelToPromote;
	}

	public void setLabelToPromote(String val) {
		this.labelToPromote = val;
	}

	/**
	 * Held here as a plain string, while ConfigurationFacade holds a PromoteDestinationFacade
	 * object under the same property name.
	 */
	private String promoteDestination = "";

	public String getPromoteDestination() {
		return promoteDestination;
	}

	public void setPromoteDestination(String val) {
		this.promoteDestination = val;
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
