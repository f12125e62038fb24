/*
 * Combines nested criteria with logical AND against one repository; validation requires the list
 * to hold between 2 and 100 entries.
 */
package com.welremex.quickbuild.setting.repository.condition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If all specified criterias are satisfied", order=60)
public class AndCondition implements Condition {

	private static final long serialVersionUID = 1L;

	private List<ConditionCriteria> criterias;

	@Editable
	@Size(min=2, max=100)
	public List<ConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<ConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Repository<?> repository) {
		// Stops at the first criterion that fails, so later ones are not evaluated. An empty list
		// yields true, and a null list or null criterion throws NullPointerException.
		for (ConditionCriteria each: getCriterias()) {
			if (!each.getCriteria().satisfied(repository))
				return false;
		}
		return true;
	}

}
