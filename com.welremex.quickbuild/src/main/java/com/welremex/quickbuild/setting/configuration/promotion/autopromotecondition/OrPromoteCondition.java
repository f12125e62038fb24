/*
 * Combines a list of nested conditions with logical OR. satisfied checks each wrapped condition in
 * list order against the same promotion.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If one of specified criterias is satisfied", order=70)
public class OrPromoteCondition implements AutoPromoteCondition {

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
		// Returns at the first true result and skips the rest; for example, with results false,
		// true, false only the first two run. An empty list yields false.
		for (PromoteConditionCriteria each: getCriterias())
			if (each.getCriteria().satisfied(promotion))
				return true;

		return false;
	}

}
