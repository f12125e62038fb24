/*
 * The five priority levels a filter reports, from VERY_HIGH down to VERY_LOW.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

public enum FilterPriority {
	VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
