/*
 * Version manager that takes the next build version from the first unreleased Trac milestone. The
 * choice can be narrowed by an editable, scriptable regex pattern.
 */
package com.welremex.quickbuild.plugin.tracker.trac;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;
import com.welremex.quickbuild.setting.configuration.version.VersionManager;

@Editable(name="Use first unreleased milestone from Trac")
public class TracVersionManager extends VersionManager{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Regex passed unchanged to TracSetting when the next milestone is looked up. It stays null
	 * until it is set.
	 */
	private String pattern;
	
	@Editable(name="Milestone Pattern", 
			description="If this property is specified, the first unreleased milestone matching this <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">pattern</a> will be used as next build version. For example, the pattern \"2\\.0\\..*\" (period character is escaped since it has special meaning in Java pattern) tells QuickBuild to use first unreleased milestone starting with \"2.0\".")
	@Scriptable
	@ScriptApi("Get pattern of unreleased milestones.")
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String getNext() {
		// The setting is read from the current configuration on every call, so changes to the Trac
		// settings affect the next version computed.
		TracSetting setting = TracSetting.get(Context.getConfiguration());
		return setting.getNextUnreleasedMilestone(getPattern());
	}
}
