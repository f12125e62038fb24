/*
 * Holds one NAnt setting, the executable path, as a plain bean whose getter carries the editing
 * order, label and script-access annotations.
 */
package com.welremex.quickbuild.plugin.builder.nant;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

@ScriptApi("Global settings for NAnt.")
public class NAntSetting {

	private String nantExecutablePath;

	@Editable(order=100, name="NAnt Executable Path", 
			description="Specify path to NAnt executable. For example: <em>C:\\nant-0.85-rc3\\bin\\nant.exe</em>")
	@ScriptApi("Get NAnt executable path. Null if not specified.")
	@Scriptable
	public String getNantExecutablePath() {
		// Returns null until the setter is called, so callers must handle an unset path.
		return nantExecutablePath;
	}

	/**
	 * Stores the value as given, with no check that the path exists or is non-empty.
	 */
	public void setNantExecutablePath(String nantExecutablePath) {
		this.nantExecutablePath = nantExecutablePath;
	}
}
