/*
 * Priority levels from highest to lowest; expressions report a level's ordinal.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

public enum OrderPriority {

	VERY_HIHG,
	
	HIGH,
	
	MEDIUM,
	
	LOW,
	
	VERY_LOW;
}
