/*
 * Defines a step action whose execute deliberately does nothing, offered first in the editor's
 * ordering.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="No action", order=1)
@Current(Step.class)
public class NoAction implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(Step step) {
	}

}
