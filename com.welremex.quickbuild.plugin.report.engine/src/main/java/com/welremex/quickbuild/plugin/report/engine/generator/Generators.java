/*
 * Declares an empty public class with no members or behavior.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

public class Generators {
	
}
