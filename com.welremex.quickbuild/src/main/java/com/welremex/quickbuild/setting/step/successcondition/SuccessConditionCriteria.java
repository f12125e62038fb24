/*
 * Holds one nested success condition as a list element for the And and Or conditions, which read
 * it through getCriteria. Validation requires the element to be non-null.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class SuccessConditionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private SuccessCondition criteria;

	@Editable
	@NotNull
	public SuccessCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(SuccessCondition criteria) {
		this.criteria = criteria;
	}

}
