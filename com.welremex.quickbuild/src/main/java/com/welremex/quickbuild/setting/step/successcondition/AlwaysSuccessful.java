/*
 * Ignores the composite step and its children and reports the condition as satisfied on every
 * call.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

@Editable(name="Always sucessful", order=50)
public class AlwaysSuccessful implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(CompositeStep step) {
		return true;
	}

}
