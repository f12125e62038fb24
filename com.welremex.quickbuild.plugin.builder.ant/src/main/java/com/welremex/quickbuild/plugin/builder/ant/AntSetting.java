/*
 * Holds three optional Ant settings as plain strings behind getter and setter pairs. The
 * annotations on each getter supply the form label, help text and script description, while the
 * class itself applies no defaults, trimming or checks.
 */
package com.welremex.quickbuild.plugin.builder.ant;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

/**
 * Plugin-wide settings shared by every Ant step.
 */
@ScriptApi("Global settings for Ant.")
public class AntSetting {

	private String antExecutablePath;
	
	private String antHome;
	
	private String antOptions;

	@Editable(order=100, name="Ant Executable Path", description="Optionally specify path to Ant executable. "
			+ "For example: <em>/usr/local/ant/bin/ant</em>. If not specified, Ant executable is looked up "
			+ "under bin directory of Ant home below, or on the system path if Ant home is not specified either.")
	@ScriptApi("Get Ant executable path. Null if not specified.")
	@Scriptable
	public String getAntExecutablePath() {
		// Returned exactly as stored, so callers must handle both null and blank values
		// themselves.
		return antExecutablePath;
	}

	public void setAntExecutablePath(String antExecutablePath) {
		// Stored as given with no validation; a path that does not exist only fails when an Ant
		// step runs.
		this.antExecutablePath = antExecutablePath;
	}

	@Editable(order=200, name="Ant Home", description="Optionally specify Ant home directory. If specified, "
			+ "it is passed to Ant as environment variable <i>ANT_HOME</i>.")
	@ScriptApi("Get Ant home directory. Null if not specified.")
	@Scriptable
	public String getAntHome() {
		return antHome;
	}

	public void setAntHome(String antHome) {
		// Any value, including an empty string, is kept as is.
		this.antHome = antHome;
	}

	@Editable(order=300, name="Ant Options", description="Optionally specify options passed to Ant in every "
			+ "Ant step, before the step's own extra options.")
	@ScriptApi("Get global Ant options. Null if not specified.")
	@Scriptable
	public String getAntOptions() {
		return antOptions;
	}

	public void setAntOptions(String antOptions) {
		this.antOptions = antOptions;
	}
	
}
