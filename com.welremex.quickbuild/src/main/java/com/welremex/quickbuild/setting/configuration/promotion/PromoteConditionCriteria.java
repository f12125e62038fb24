/*
 * Wraps one PromoteCondition so that the And and Or conditions can hold lists of editable entries,
 * each choosing its own nested condition.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class PromoteConditionCriteria implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private PromoteCondition criteria;

	@Editable
	@NotNull
	public PromoteCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(PromoteCondition criteria) {
		this.criteria = criteria;
	}

}
