/*
 * Holds the plugin's one global setting, the path to the cvs executable, exposed as an editable
 * and scriptable property.
 */
package com.welremex.quickbuild.plugin.scm.cvs;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

@ScriptApi("Global settings for CVS.")
public class CvsSetting {

	/**
	 * Null when no path has been configured.
	 */
	private String cvsExecutablePath;

	@Editable(order=100, name="CVS Executable Path", description="Specify path to CVS executable. " 
			+ "For example: <b>/usr/local/cvs</b>")
	@ScriptApi("Get cvs executable path. Null if not specified.")
	@Scriptable
	public String getCvsExecutablePath() {
		return cvsExecutablePath;
	}

	public void setCvsExecutablePath(String cvsExecutablePath) {
		this.cvsExecutablePath = cvsExecutablePath;
	}
}
