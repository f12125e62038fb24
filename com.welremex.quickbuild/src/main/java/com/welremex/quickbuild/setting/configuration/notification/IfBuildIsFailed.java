/*
 * Condition satisfied when the current context's build is failed, cancelled or timed out, so all
 * three outcomes count as failure here.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name = "If build is failed", order = 40)
public class IfBuildIsFailed implements NotifyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		return Context.getBuild().isFailed() 
				|| Context.getBuild().isCancelled()
				|| Context.getBuild().isTimeout();
	}

}
