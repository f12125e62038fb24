/*
 * The logical operators AND and OR, written by name when filter conditions are joined.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

public enum Connective {
	AND, OR
}
