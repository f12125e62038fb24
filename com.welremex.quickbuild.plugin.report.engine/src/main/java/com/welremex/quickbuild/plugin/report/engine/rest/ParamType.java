/*
 * Tells the help page whether a parameter comes from the path or the query string.
 */
package com.welremex.quickbuild.plugin.report.engine.rest;

public enum ParamType {

	PATH_PARAM, QUERY_PARAM
	
}
