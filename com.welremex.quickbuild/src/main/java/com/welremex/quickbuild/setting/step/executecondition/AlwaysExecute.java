/*
 * Condition that is satisfied for every step, whatever its parent, siblings or build state.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Always execute", order=30)
public class AlwaysExecute implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Step step) {
		return true;
	}

}
