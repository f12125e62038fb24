/*
 * Condition satisfied when any step of the current context's build is failed; the notification
 * argument is ignored.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name = "If one or more steps are failed", order = 65)
public class IfHaveFailedSteps implements NotifyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		Build current = Context.getBuild();
		// Returns at the first failed step; a build with no steps yields false.
		for (Step step: current.getSteps()) {
			if (step.isFailed())
				return true;
		}
		return false;
	}

}
