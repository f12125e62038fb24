/*
 * Adds typed accessors on top of the ExecutionContext key-value store. Each setter stores under a
 * fixed key and the matching getter casts the stored value, so values put under these keys by
 * other code must have the expected type or the getter throws ClassCastException. All keys share
 * the "itemcontext." prefix.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import java.util.Map;

public class ItemContext extends ExecutionContext {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each key must stay distinct, or two accessor pairs would overwrite each other's value.
	 */
	private static final String DATAROW = "itemcontext.datarow";

	private static final String EXPRESSION_CONTEXT = "itemcontext.expressioncontext";

	private static final String REPORT_PANEL = "itemcontext.reportpanel";
	
	private static final String DATAGRID = "itemcontext.datagrid";

	private static final String REPORTSET = "itemcontext.reportset";

	private static final String BUILD = "itemcontext.build";

	private static final String CONFIGURATION = "itemcontext.configuration";

	/**
	 * Unlike the other keys, PREV_STATS and PREV_BUILD are public, so other code can read or write
	 * these entries directly.
	 */
	public static final String PREV_STATS = "itemcontext.previousstats";

	public static final String PREV_BUILD = "itemcontext.previousbuild";
	
	public DataRow getDataRow() {
		return (DataRow) get(DATAROW);
	}

	public void setDataRow(DataRow row) {
		put(DATAROW, row);
	}
	
	public Map<String, Object> getExpressionContext() {
		// An unchecked cast: the map's key and value types are not verified.
		return (Map<String, Object>) get(EXPRESSION_CONTEXT);		
	}
	
	public void setExpressionContext(Map<String, Object> map) {
		put(EXPRESSION_CONTEXT, map);
	}
	
	public AbstractReportPanel getReportPanel() {
		return (AbstractReportPanel) get(REPORT_PANEL);
	}

	public void setReportPanel(AbstractReportPanel reportPanel) {
		put(REPORT_PANEL, reportPanel);
	}
	
	public DataGrid getDataGrid() {
		return (DataGrid) get(DATAGRID);
	}
	
	public void setDataGrid(DataGrid dataGrid) {
		put(DATAGRID, dataGrid);
	}

	public String getReportSet() {
		return (String) get(REPORTSET);
	}
	
	public void setReportSet(String reportset) {
		put(REPORTSET, reportset);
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
	
	public Map<String, Object> getPrevStats() {
		return (Map<String, Object>) get(PREV_STATS);
	}
	
	public void setPrevStats(Map<String, Object> map) {
		put(PREV_STATS, map);
	}
	
	public Build getPrevBuild() {
		return (Build) get(PREV_BUILD);
	}
	
	public void setPrevBuild(Build build) {
		put(PREV_BUILD, build);
	}
	
}
