/*
 * Holds one shared constant string, named as a separator for multiline values.
 */
package com.welremex.quickbuild.plugin.report.mstest;

public class MSTestHelper {
	public static final String MULTILINE_SEPARATOR = "___QB__LINE__SEP___";
}
