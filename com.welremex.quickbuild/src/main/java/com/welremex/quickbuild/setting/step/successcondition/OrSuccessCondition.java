/*
 * Combines between two and a hundred nested criteria. The result is satisfied as soon as any one
 * of them holds for the composite step.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If one of specified criterias is satisfied", order=90)
public class OrSuccessCondition implements SuccessCondition {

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
		// Returns on the first satisfied criterion, so later criteria are skipped. With A true and
		// B false, B is never evaluated.
		for(SuccessConditionCriteria each: getCriterias())  {
			if(each.getCriteria().satisfied(step))
				return true;
		}
		return false;
	}

}
