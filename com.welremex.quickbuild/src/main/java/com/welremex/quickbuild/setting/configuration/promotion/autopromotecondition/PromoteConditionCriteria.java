/*
 * Wraps a single nested condition so that the AND and OR condition lists can hold editable
 * entries. Validation requires the wrapped condition to be non-null.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class PromoteConditionCriteria implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private AutoPromoteCondition criteria;

	@Editable
	@NotNull
	public AutoPromoteCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(AutoPromoteCondition criteria) {
		this.criteria = criteria;
	}
}
