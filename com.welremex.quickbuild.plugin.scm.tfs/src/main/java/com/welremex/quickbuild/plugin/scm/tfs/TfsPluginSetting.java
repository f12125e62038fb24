/*
 * Holds the plugin-wide tf executable path and exposes it for editing and scripting. get() loads
 * the stored setting for TFSPlugin, and TfsCommand falls back to plain tf when the path is empty.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

public class TfsPluginSetting {

	/**
	 * Null or empty means no path is configured.
	 */
	private String tfExePath;

	@Editable(order=100, name="TF Executable Path", description="Specify path to TFS client tf executable. For example: "
			+ "<b>C:\\Program Files\\Microsoft Visual Studio 9.0\\Commons7\\IDE\\TF.exe</b>.")
	@ScriptApi("Get path to TF executable. Null if not specified.")
	@Scriptable
	public String getTfExePath() {
		return tfExePath;
	}

	public void setTfExePath(String tfExePath) {
		this.tfExePath = tfExePath;
	}

	public static TfsPluginSetting get() {
		return PluginSettingHelper.getSetting(TFSPlugin.class, true);
	}
}
