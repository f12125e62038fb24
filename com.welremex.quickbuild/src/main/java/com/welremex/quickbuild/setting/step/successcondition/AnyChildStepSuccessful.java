/*
 * Passes a composite step when at least one of its children succeeded, delegating the whole
 * decision to the step itself.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

@Editable(name="If any child step is successful", order=20)
public class AnyChildStepSuccessful implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(CompositeStep step) {
		return step.isAnyChildSuccessful();
	}

}
