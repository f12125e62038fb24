/*
 * Declares one static migration step, migrate1, whose body is empty.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

public class DataReportMigrator {
	public static void migrate1() {
	}
}
