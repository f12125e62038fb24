package com.welremex.quickbuild.plugin.builder.devenv;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import org.apache.commons.lang.StringUtils;

public class DevenvPluginSetting {
	/**
	 * Null when no path has been configured.
	 */
	private String exePath;
	
	@Editable(order=100, name="Devenv Executable Path", description="" +
			"Specify path to Visual Studio devenv executable. For example: <b>C:\\Program Files\\Microsoft Visual Studio 9.0\\Common7\\IDE\\devenv.com</b>. " +
			"If leave empty, devenv.com should be found on your system path.")
	@ScriptApi("Get devenv executable path. Null if not specified.")
	@Scriptable
	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	/**
	 * A null or empty path falls back to "devenv.com", which must then be found on the system
	 * path.
	 */
	public static String getDevenvExecutable() {
		DevenvPluginSetting setting = (DevenvPluginSetting) 
				PluginSettingHelper.getSetting(DevenvPlugin.class, true);
		String exe = setting.getExePath();
		if (StringUtils.isEmpty(exe))
			return "devenv.com";
		else
			return exe;
	}
	
}
