/*
 * Enumerates six kinds of coverage counter: instructions, branches, lines, complexity, methods and
 * classes.
 */
package com.welremex.quickbuild.plugin.report.jacoco.parser;

public enum CounterType {
	INSTRUCTION,
	BRANCH,
	LINE,
	COMPLEXITY,
	METHOD,
	CLASS;	
}
