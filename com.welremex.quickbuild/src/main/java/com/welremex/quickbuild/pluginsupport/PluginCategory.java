/*
 * Fixed set of plugin categories, each holding the label that displayName returns; values() and
 * ordinal() follow the declaration order shown.
 */
package com.welremex.quickbuild.pluginsupport;

/**
 * Categories used to group plugins in plugin management.
 */
public enum PluginCategory {
	
	SYSTEM("System"), 
	SCM("Version Control"), 
	BUILDER("Builder"), 
	NOTIFIER("Notifier"), 
	TRACKER("Issue Tracker"), 
	REPORTER("Reporter"), 
	MEASUREMENT("Measurement"), 
	MISC("Miscellaneous");
	
	private final String displayName;
	
	PluginCategory(String displayName) {
		this.displayName = displayName;
	}
	
	public String displayName() {
		return displayName;
	}
	
}
