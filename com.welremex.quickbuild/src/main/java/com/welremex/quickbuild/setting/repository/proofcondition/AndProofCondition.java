/*
 * Combines nested proof conditions by logical AND. Each ProofConditionCriteria wraps one
 * condition, and satisfied evaluates them in list order.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If all specified criterias are satisfied", order=60)
public class AndProofCondition implements ProofCondition {
	private static final long serialVersionUID = 1L;
	
	private List<ProofConditionCriteria> criterias;
	
	@Editable
	@Size(min=2, max=100)
	public List<ProofConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<ProofConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Repository<?> repository) {
		// Stops at the first unsatisfied criterion, so later ones, including scripts, are never
		// evaluated; an empty list falls through to true.
		for (ProofConditionCriteria each: getCriterias()) {
			if (!each.getCriteria().satisfied(repository))
				return false;
		}
		return true;
	}

}
