package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

/**
 * Include or ignore the search criterion
 */
public enum IncExc {
	/**
	 * Whether a criterion's matching rows are kept or left out.
	 */
	include, exclude
}
