/*
 * Per-user setting that maps an account to a tracker user name; getUsername is overridden only to
 * attach the editor label, help text and script access, and it returns the parent's value.
 */
package com.welremex.quickbuild.plugin.tracker.jira.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.setting.TrackerUserSetting;

@SuppressWarnings("serial")
@Editable(name="Map to JIRA User")
public class JiraUserSetting extends TrackerUserSetting {

	@Editable(order=100, name="Map to JIRA User", description="Define the user name which will be mapped to JIRA or leave empty "
			+ "if your JIRA account name is same as your QuickBuild user name.")
	@Scriptable
	@ScriptApi("Get username of this account.")
	@Override
	public String getUsername() {
		return super.getUsername();
	}
}
