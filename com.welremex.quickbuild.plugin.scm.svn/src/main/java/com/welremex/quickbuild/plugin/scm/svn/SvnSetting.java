package com.welremex.quickbuild.plugin.scm.svn;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

/**
 * A plugin-wide setting. A null executable path makes repositories run plain "svn" from the system
 * path.
 */
public class SvnSetting {

	private String svnExecutablePath;

	@Editable(order=100, name="Svn Executable Path", 
			description="Specify path to the svn executable. For example: <em>/usr/bin/svn</em>. "
			+ "If left empty, svn is expected to be on the system path.")
	@ScriptApi("Get path to svn executable. Null if not specified.")
	@Scriptable
	public String getSvnExecutablePath() {
		return svnExecutablePath;
	}

	public void setSvnExecutablePath(String svnExecutablePath) {
		this.svnExecutablePath = svnExecutablePath;
	}
	
}
