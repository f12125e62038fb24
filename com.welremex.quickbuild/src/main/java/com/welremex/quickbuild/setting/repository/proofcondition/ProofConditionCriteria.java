/*
 * Holds one ProofCondition as an editable list entry for AND/OR conditions, which call
 * getCriteria().satisfied directly, so the criteria must be set.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ProofConditionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ProofCondition criteria;

	@Editable
	@NotNull
	public ProofCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(ProofCondition criteria) {
		this.criteria = criteria;
	}

}
