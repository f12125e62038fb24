/*
 * Serializable holder for exactly one BuildCondition, used as the element type of the And and Or
 * condition lists so that each list entry edits one nested condition; validation requires it to be
 * set.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class BuildConditionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private BuildCondition criteria;

	@Editable
	@NotNull
	public BuildCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(BuildCondition criteria) {
		this.criteria = criteria;
	}

}
