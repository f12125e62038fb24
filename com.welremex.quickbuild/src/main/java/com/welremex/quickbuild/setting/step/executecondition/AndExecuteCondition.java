/*
 * Combines nested conditions so that a step runs only when every listed criterion holds, checked
 * in list order.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If all specified criterias are satisfied", order=60)
public class AndExecuteCondition implements ExecuteCondition {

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
		// Stops at the first unsatisfied criterion, so later ones are not evaluated; an empty list
		// would yield true.
		for (ExecuteConditionCriteria each: getCriterias()) {
			if (!each.getCriteria().satisfied(step))
				return false;
		}
		return true;
	}

}
