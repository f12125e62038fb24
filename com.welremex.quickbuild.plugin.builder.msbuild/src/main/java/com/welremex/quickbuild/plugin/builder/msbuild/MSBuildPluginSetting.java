/*
 * Holds the plugin-wide path to the MSBuild executable, which can be edited and scripted through
 * annotations. getMSBuildExecutable looks up the stored setting for MSBuildPlugin and reads this
 * path. When the path is null or empty, it returns "msbuild.exe" so the system path is searched.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import org.apache.commons.lang.StringUtils;

public class MSBuildPluginSetting {
	private String exePath;
	
	@Editable(order=100, name="MSBuild Executable Path", description="" +
			"Specify path to MSBuild executable. For example: <b>C:\\WINDOWS\\Microsoft.NET\\Framework\\3.5\\MSBuild.exe</b>. " +
			"If leave empty, MSBuild.exe should be found on your system path.")
	@ScriptApi("Get MSBuild executable path. Null if not specified.")
	@Scriptable
	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	/**
	 * The MSBuildCommand constructor calls this, so each new command reads the setting as it is at
	 * that moment.
	 */
	public static String getMSBuildExecutable() {
		MSBuildPluginSetting setting = (MSBuildPluginSetting) 
				PluginSettingHelper.getSetting(MSBuildPlugin.class, true);
		String exe = setting.getExePath();
		if (StringUtils.isEmpty(exe))
			return "msbuild.exe";
		else
			return exe;
	}
	
}
