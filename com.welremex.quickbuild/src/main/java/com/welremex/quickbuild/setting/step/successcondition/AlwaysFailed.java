/*
 * Ignores the composite step and its children and reports the condition as never satisfied.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

@Editable(name="Always failed", order=60)
public class AlwaysFailed implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(CompositeStep step) {
		return false;
	}

}
