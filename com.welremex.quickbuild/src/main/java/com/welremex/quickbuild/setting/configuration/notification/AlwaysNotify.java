/*
 * Notify condition satisfied for every notification and build; it ignores its argument entirely.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name = "Always notify", order = 10)
public class AlwaysNotify implements NotifyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Notification notification) {
		return true;
	}

}
