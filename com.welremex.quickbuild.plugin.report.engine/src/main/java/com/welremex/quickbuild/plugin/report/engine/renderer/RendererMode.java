package com.welremex.quickbuild.plugin.report.engine.renderer;

/**
 * A renderer declares one of these through setMode. AggregationStatsRenderer, for example, uses
 * AGGREGATION_STATS.
 */
public enum RendererMode {
	/**
	 * Visualize report at one of build of a build configuration;
	 */
	BUILD, 
	
	/**
	 * Visualize the report with charts and widgets to show overall changes of 
	 * statistics metrics along build history of a build configuration;
	 */
	STATISTICS, 
	
	/**
	 * Visualize the overall report with charts and widgets based on aggregation 
	 * results of statistics metrics of all or some build configuration;
	 */
	DASHBOARD, 
	
	/**
	 * Visualize the summary of report  of a build together with other reports;
	 */
	BUILD_SUMMARY, 
	
	/**
	 * Visualize report along a period of time based on aggregation results of 
	 * statistics metrics of selected build configurations;  
	 */
	AGGREGATION_OVERVIEW, 
	
	/**
	 * Visualize the aggregation stats and reports report along a period of time 
	 * for selected build configuration;  
	 */
	AGGREGATION_STATS
}
