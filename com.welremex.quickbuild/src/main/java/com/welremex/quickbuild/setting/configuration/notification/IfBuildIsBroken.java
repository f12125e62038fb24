/*
 * Condition satisfied when the build in the current context reports isBroken; the notification
 * argument is ignored and the build comes from Context.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name = "If previous build is successful and current is failed", order = 50)
public class IfBuildIsBroken implements NotifyCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		return Context.getBuild().isBroken();
	}

}
