/*
 * Chooses whether a match expression keeps or rejects rows containing the string.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

public enum MatchMode {

	INCLUDE,
	
	EXCLUDE;
}
