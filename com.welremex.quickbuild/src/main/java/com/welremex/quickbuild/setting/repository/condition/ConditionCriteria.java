/*
 * Wraps one required Condition as a list entry; the AND and OR conditions call getCriteria on each
 * entry they hold.
 */
package com.welremex.quickbuild.setting.repository.condition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ConditionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private Condition criteria;

	@Editable
	@NotNull
	public Condition getCriteria() {
		return criteria;
	}

	public void setCriteria(Condition criteria) {
		this.criteria = criteria;
	}

}
