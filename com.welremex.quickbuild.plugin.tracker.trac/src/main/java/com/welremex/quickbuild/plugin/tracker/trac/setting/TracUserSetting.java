/*
 * Maps a QuickBuild user to a Trac account name. It overrides getUsername only to attach editing
 * and scripting metadata, and TrackerUserSetting supplies the value.
 */
package com.welremex.quickbuild.plugin.tracker.trac.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.setting.TrackerUserSetting;

@Editable(name="Map to Trac User")
public class TracUserSetting extends TrackerUserSetting {

	@Editable(order=100, name="Map to Trac User", description="Define the user name which "
			+ "will be mapped to trac or leave empty if your trac account name is same as your QuickBuild user name.")
	@ScriptApi("Get username of this account.")
	@Scriptable
	@Override
	public String getUsername() {
		return super.getUsername();
	}
}
