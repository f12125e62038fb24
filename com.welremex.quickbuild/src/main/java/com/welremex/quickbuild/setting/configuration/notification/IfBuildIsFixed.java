/*
 * Condition satisfied when the current context's build reports isFixed; the passed notification is
 * not consulted, only the build from Context.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name = "If previous build is failed and current is successful", order = 60)
public class IfBuildIsFixed implements NotifyCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		return Context.getBuild().isFixed();
	}

}
