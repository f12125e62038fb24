/*
 * Combines between two and a hundred nested criteria. The result is satisfied only when every
 * criterion holds for the same composite step.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If all specified criterias are satisfied", order=80)
public class AndSuccessCondition implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	private List<SuccessConditionCriteria> criterias;

	@Editable
	@Size(min=2, max=100)
	public List<SuccessConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<SuccessConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(CompositeStep step) {
		// Stops at the first unsatisfied criterion. With A false and B true, B is never evaluated,
		// which matters if B runs a script.
		for(SuccessConditionCriteria each: getCriterias())  {
			if(!each.getCriteria().satisfied(step))
				return false;
		}
		return true;
	}

}
