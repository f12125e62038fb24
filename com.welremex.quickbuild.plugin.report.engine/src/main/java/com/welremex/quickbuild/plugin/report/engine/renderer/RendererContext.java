/*
 * Typed getters and setters over the inherited execution-context map, one string key per value,
 * carrying the build, configuration, report set, filter, passthrough report, primary statistics
 * item, line chart option and expression variables that renderers hand to each other while
 * rendering. Each getter casts whatever the inherited get returns for its key, so a value of
 * another type stored under the same key fails at the cast, not when it is put.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Execution context to pass parameters during renderer rendering.
 */
public class RendererContext extends ExecutionContext{
	
	private static final long serialVersionUID = 1L;
	
	private static final String BUILD = "renderercontext.build";
	
	private static final String CONFIGURATION = "renderercontext.configuration";
	
	private static final String REPORTSET = "renderercontext.reportset";
	
	private static final String PASSTHROUGH = "renderercontext.passthrough";
	
	private static final String REPORT_FILTER = "renderercontext.reportfilter";
	
	private static final String PRIMARY_STATS_ITEM = "renderercontext.primary.statsitem";
	
	private static final String LINE_CHART_OPTION = "renderercontext.linechartoption";
	
	private static final String EXPRESSION_CONTEXT = "renderercontext.expressioncontext";
	
	public RendererContext(){
		
	}
	
	/**
	 * Copy constructor: the new context gets its own HashMap filled with the same entries, so
	 * later puts on either context don't reach the other, while the stored objects themselves stay
	 * shared. A null argument skips the copy and leaves the map as the superclass set it up.
	 */
	public RendererContext(RendererContext contextToCopy){
		if(contextToCopy != null){
			setContextMap(new HashMap<String, Object>(contextToCopy.getContextMap()));
		}
	}

	public Build getBuild() {
		return (Build) get(BUILD);
	}

	public void setBuild(Build build) {
		put(BUILD, build);
	}

	public Configuration getConfiguration() {
		return (Configuration) get(CONFIGURATION);
	}

	public void setConfiguration(Configuration configuration) {
		put(CONFIGURATION, configuration);
	}
	
	public String getReportSet() {
		return (String) get(REPORTSET);
	}

	public void setReportSet(String reportset) {
		put(REPORTSET, reportset);
	}

	public ReportFilter getReportFilter() {
		return (ReportFilter) get(REPORT_FILTER);
	}

	public void setReportFilter(ReportFilter filter) {
		put(REPORT_FILTER, filter);
	}
	
	public DataReport getPassthroughReport(){
		return (DataReport)get(PASSTHROUGH);
	}
	
	public void setPassthroughReport(DataReport report){
		put(PASSTHROUGH, report);
	}
	
	public StatisticsItem getPrimaryStatsItem(){
		return (StatisticsItem)get(PRIMARY_STATS_ITEM);
	}
	
	public void setPrimaryStatsItem(StatisticsItem item){
		put(PRIMARY_STATS_ITEM, item);
	}

	public LineChartOption getLineChartOption() {
		return (LineChartOption) get(LINE_CHART_OPTION);
	}

	public void setLineChartOption(LineChartOption option) {
		put(LINE_CHART_OPTION, option);
	}
	
	/**
	 * Get an context containing all variables to be used as context of html 
	 * expression condition or condition of html select. 
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getExpressionContext(){
		// The unchecked cast can't verify the key and value types, so a map of another generic
		// type only fails when its entries are read.
		return (Map<String, Object>)get(EXPRESSION_CONTEXT);
	}
	
	public void setExpressionContext(Map<String, Object> map){
		put(EXPRESSION_CONTEXT, map);
	}
}
