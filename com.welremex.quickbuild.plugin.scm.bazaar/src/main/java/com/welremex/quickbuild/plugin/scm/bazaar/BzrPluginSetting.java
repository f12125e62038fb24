/*
 * Holds the plugin-wide path to the bazaar executable, which can be edited in the settings form
 * and read from scripts; get() returns the stored instance.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

@ScriptApi
public class BzrPluginSetting {

	/**
	 * Stays null until set, which the script doc for the getter mentions.
	 */
	private String bzrExePath;
	
	@Editable(order=100, name="Bazaar Executable Path", 
			description="Specify path to bazaar executable. For example: " +
			"<b>/usr/local/bin/bzr</b>")
	@ScriptApi("Get path to bazaar executable. Null if not specified.")
	@Scriptable
	public String getBzrExePath() {
		return bzrExePath;
	}

	public void setBzrExePath(String bzrExePath) {
		this.bzrExePath = bzrExePath;
	}

	/**
	 * The cast holds because BazaarPlugin reports this class as its setting class.
	 */
	public static BzrPluginSetting get() {
		return (BzrPluginSetting) PluginSettingHelper.getSetting(BazaarPlugin.class, true);
	}
	
}
