/*
 * Holds the plugin-wide xcodebuild location as an editable, scriptable setting and resolves the
 * command that build steps run.
 */
package com.welremex.quickbuild.plugin.builder.xcode;

import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.io.Serializable;

public class PluginSetting implements Serializable {
	
	private String exePath;
	
	@Editable(order=100, name="xcodebuild Path", description="Specifies the path to xcodebuild. "
			+ "By default, QuickBuild will use the default path in your environment.")
	@ScriptApi("Get xcodebuild executable path. Leave empty to use the default")
	@Scriptable
	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	/**
	 * Reads the stored setting for XcodePlugin and returns its path; a null or empty value yields
	 * the bare command name "xcodebuild" instead of a path.
	 */
	public static String getExecutablePath() {
		PluginSetting setting = (PluginSetting)PluginSettingHelper.getSetting(XcodePlugin.class, true);
		String exe = setting.getExePath();
		if (Strings.isNullOrEmpty(exe)) {
			return "xcodebuild";
		}
		return exe;
	}
	
}
