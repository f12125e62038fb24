/*
 * Kinds of change an AjaxEvent can announce to its observers.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

public enum AjaxEventType {

	REPORT_SET_CHANGED, 
	
	FILTER_CHANGED, 
	
	DATERANGE_CHANGED,
	
	GROUP_OPTION_CHANGED,
	
	COMPARE_OPTION_CHANGED,
	
	GRAPH_MODE_CHANGED,
	
	GRAPH_OPTION_CHANGED,
	
}
