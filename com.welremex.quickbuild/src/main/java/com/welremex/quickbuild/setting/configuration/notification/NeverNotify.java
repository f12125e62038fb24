/*
 * Condition that is never satisfied, for any notification or build, ignoring its argument.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name = "Never notify", order = 20)
public class NeverNotify implements NotifyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		return false;
	}

}
