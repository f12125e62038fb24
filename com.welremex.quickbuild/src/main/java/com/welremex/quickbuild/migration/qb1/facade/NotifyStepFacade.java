package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A step notifying the receivers through the notifier of the given name.
 */
public class NotifyStepFacade implements Serializable {

	private String notifierName = "";

	public String getNotifierName() {
		return notifierName;
	}

	public void setNotifierName(String notifierName) {
		this.notifierName = notifierName;
	}

	/**
	 * Receiver strings (email addresses or messenger accounts). The live list is returned, so callers may remove entries.
	 */
	private java.util.List receivers;

	public java.util.List getReceivers() {
		if (receivers == null)
			receivers = new java.util.ArrayList();
		return receivers;
	}

	public void setReceivers(java.util.List receivers) {
		this.receivers = receivers;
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
