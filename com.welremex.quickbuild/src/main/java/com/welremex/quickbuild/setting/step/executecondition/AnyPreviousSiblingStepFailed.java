/*
 * Satisfied only when the step has a parent and some other child of that parent has failed; a step
 * with no parent never qualifies.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="If any previous sibling step is failed", order=20)
public class AnyPreviousSiblingStepFailed implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Step step) {
		return step.getParent() != null 
				&& step.getParent().isAnyChildFailedExcept(step);
	}

}
