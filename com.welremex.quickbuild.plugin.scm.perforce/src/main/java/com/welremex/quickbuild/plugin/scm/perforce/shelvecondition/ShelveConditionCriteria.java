/*
 * Holds one ShelveCondition so that the And and Or conditions can edit a list of entries; NotNull
 * makes its condition required.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ShelveConditionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private ShelveCondition criteria;

	@Editable
	@NotNull
	public ShelveCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(ShelveCondition criteria) {
		this.criteria = criteria;
	}

}
