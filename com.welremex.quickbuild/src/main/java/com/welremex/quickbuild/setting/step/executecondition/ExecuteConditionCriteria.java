/*
 * Wraps one execute condition as a list entry, so the And and Or conditions can hold editable
 * nested criteria that validation requires to be non-null.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ExecuteConditionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private ExecuteCondition criteria;

	@Editable
	@NotNull
	public ExecuteCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(ExecuteCondition criteria) {
		this.criteria = criteria;
	}

}
