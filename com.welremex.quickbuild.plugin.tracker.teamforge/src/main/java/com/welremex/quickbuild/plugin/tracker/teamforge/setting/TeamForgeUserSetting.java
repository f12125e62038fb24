/*
 * Per-user TeamForge setting that keeps the inherited username. It re-declares the getter only to
 * attach TeamForge-specific editor and scripting annotations.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.setting.TrackerUserSetting;

public class TeamForgeUserSetting extends TrackerUserSetting {

	@Editable(order=100, name="Map to TeamForge User", description="Define the user name which will "
			+ "be mapped to TeamForge or leave empty if your TeamForge account name is same "
			+ "as your QuickBuild user name.")
	@ScriptApi("Get username of this account.")
	@Scriptable
	@Override
	public String getUsername() {
		// The value is stored by the parent class; this override adds no logic.
		return super.getUsername();
	}	

}
