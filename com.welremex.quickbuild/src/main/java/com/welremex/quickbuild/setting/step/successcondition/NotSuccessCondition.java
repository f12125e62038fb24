/*
 * Inverts one nested success condition, so the composite step passes exactly when that condition
 * does not.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

import javax.validation.constraints.NotNull;

@Editable(name="If below criteria is not satisfied", order=95)
public class NotSuccessCondition implements SuccessCondition {

	private static final long serialVersionUID = 1L;
	
	private SuccessCondition criteria;

	@Editable
	@NotNull
	public SuccessCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(SuccessCondition criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean satisfied(CompositeStep step) {
		// Reads the field directly rather than through the getter. A missing criteria throws here
		// instead of counting as unsatisfied.
		return !criteria.satisfied(step);
	}

}
