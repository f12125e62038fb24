/*
 * Passes a composite step only when no child failed and no child was cancelled. Both checks must
 * be false for the result to be true.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

@Editable(name="If all child steps are successful", order=10)
public class AllChildStepsSuccessful implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(CompositeStep step) {
		return !step.isAnyChildFailed() && !step.isAnyChildCancelled();
	}

}
