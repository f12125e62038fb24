package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Execute as long as the build is not cancelled", order=35)
public class AlwaysExecuteIfNotCancelled implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Step step) {
		// A step without a parent always satisfies this; otherwise no other sibling may be
		// cancelled.
		return step.getParent() == null || !step.getParent().isAnyChildCancelledExcept(step);
	}

}
