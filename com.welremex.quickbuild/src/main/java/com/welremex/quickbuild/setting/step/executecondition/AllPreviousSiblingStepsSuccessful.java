/*
 * Runs a step only if no other child of its parent has failed or been cancelled.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="If all previous sibling steps are successful", order=10)
public class AllPreviousSiblingStepsSuccessful implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Step step) {
		// && binds before ||, so a step with no parent is satisfied without either sibling check.
		return step.getParent() == null 
				|| !step.getParent().isAnyChildFailedExcept(step)
				&& !step.getParent().isAnyChildCancelledExcept(step);
	}

}
