/*
 * Condition satisfied when the current context's build is successful or recommended, so a
 * recommended build counts as success as well.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name = "If build is successful", order = 30)
public class IfBuildIsSuccessful implements NotifyCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		return Context.getBuild().isSuccessful() || Context.getBuild().isRecommended();
	}

}
