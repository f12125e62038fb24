/*
 * Plugin-wide setting holding the location of the ss executable used by VssRepository.buildVssCmd.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

public class VssSetting {
	
	/**
	 * When null, buildVssCmd runs plain "ss" instead.
	 */
	private String vssExecutablePath;

	@Editable(order=100, name="VSS Executable Path", 
			description="Specify path to Visual SourceSafe executable. For example: " 
			+ "<em>C:\\Program Files\\Microsoft Visual SourceSafe\\ss.exe</em>")
	@ScriptApi
	@Scriptable
	public String getVssExecutablePath() {
		return vssExecutablePath;
	}

	public void setVssExecutablePath(String vssExecutablePath) {
		this.vssExecutablePath = vssExecutablePath;
	}
	
}
