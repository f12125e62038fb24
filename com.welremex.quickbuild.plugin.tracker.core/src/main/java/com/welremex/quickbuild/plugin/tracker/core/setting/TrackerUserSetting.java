/*
 * Carries one optional per-user tracker account name, editable on the form and readable from
 * scripts.
 */
package com.welremex.quickbuild.plugin.tracker.core.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

public class TrackerUserSetting {
	/**
	 * May stay null or empty; the field description says the QuickBuild user name then stands in.
	 */
	private String username;

	@Editable(order=100, name="User name", description="Define the user name in your issue tracker. Leave empty if you tracker account"
			+ " name is same as your QuickBuild user name.")
	@ScriptApi("Get username of this account.")
	@Scriptable
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
