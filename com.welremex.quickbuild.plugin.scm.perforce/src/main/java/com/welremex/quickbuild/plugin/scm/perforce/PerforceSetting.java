/*
 * Holds the plugin's single global setting, the p4 executable path, which can be edited and read
 * from scripts.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

@ScriptApi("Global settings for Perforce.")
public class PerforceSetting {
	
	/**
	 * Null when not configured, as the getter's script text states.
	 */
	private String p4ExePath;

	@Editable(order=100, name="Perforce Executable Path", description="Specify path to Perforce executable. "
			+ "For example: <b>/usr/local/bin/p4</b>")
	@ScriptApi("Get Perfoce executable path. Null if not specified.")
	@Scriptable
	public String getP4ExePath() {
		return p4ExePath;
	}

	public void setP4ExePath(String exePath) {
		this.p4ExePath = exePath;
	}

}
