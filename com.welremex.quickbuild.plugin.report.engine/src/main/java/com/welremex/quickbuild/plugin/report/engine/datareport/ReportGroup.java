/*
 * Categories that ReportMetaData assigns to a report.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

public enum ReportGroup {
	
	BUILD,
	
	STATISTICS,
	
	HISTORY,
	
	PERSISTENCE,
	
	AGGREGATION,
	
	TEMP;
}
