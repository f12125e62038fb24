/*
 * Combines two or more nested criteria with logical AND. satisfied walks the criteria list in
 * order and stops at the first criterion whose wrapped condition is not satisfied.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If all specified criterias are satisfied", order=60)
public class AndPromoteCondition implements PromoteCondition {
	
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
		// Later criteria are not evaluated once one fails. An empty list yields true, and a null
		// list throws NullPointerException.
		for (PromoteConditionCriteria each: getCriterias()) {
			if (!each.getCriteria().satisfied(promotion))
				return false;
		}
		return true;
	}
	
	

}
