/*
 * Combines two or more nested criteria with logical OR. satisfied checks each wrapped condition in
 * list order and returns true at the first one that is satisfied.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If one of specified criterias is satisfied", order=70)
public class OrPromoteCondition implements PromoteCondition {
	
	private static final long serialVersionUID = 1L;

	private List<PromoteConditionCriteria> criterias;

	@Editable
	@Size(min=2, max=100)
	public List<PromoteConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<PromoteConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Promotion promotion) {
		// Later criteria are skipped after a match. An empty list yields false, and a null list
		// throws NullPointerException.
		for (PromoteConditionCriteria each: getCriterias()) {
			if (each.getCriteria().satisfied(promotion))
				return true;
		}
		return false;
	}
	
	

}
