package com.welremex.quickbuild.plugin.builder.rake;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

/**
 * Plugin-wide settings shared by every Rake step.
 */
@ScriptApi("Global settings for Rake.")
public class RakeSetting {

	/**
	 * If this is null, steps run "rake" (or rake.bat on Windows) from the system path.
	 */
	private String rakeExecutablePath;

	@Editable(order=100, name="Rake Executable Path", 
			description="Specify path to Rake executable. For example: <em>/usr/bin/rake</em>")
	@ScriptApi("Get Rake executable path. Null if not specified.")
	@Scriptable
	public String getRakeExecutablePath() {
		return rakeExecutablePath;
	}

	public void setRakeExecutablePath(String rakeExecutablePath) {
		this.rakeExecutablePath = rakeExecutablePath;
	}
}
