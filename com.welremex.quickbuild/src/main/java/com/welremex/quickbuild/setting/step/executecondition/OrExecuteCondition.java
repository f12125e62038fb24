/*
 * Lets a step run when at least one listed nested condition holds, checking them in list order.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If one of specified criterias is satisfied", order=70)
public class OrExecuteCondition implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	private List<ExecuteConditionCriteria> criterias;
	
	@Editable
	@Size(min=2, max=100)
	public List<ExecuteConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<ExecuteConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Step step) {
		// Returns on the first satisfied criterion, so later ones are skipped; if none hold,
		// including with an empty list, the result is false.
		for (ExecuteConditionCriteria each: getCriterias()) {
			if (each.getCriteria().satisfied(step))
				return true;
		}
		return false;
	}

}
