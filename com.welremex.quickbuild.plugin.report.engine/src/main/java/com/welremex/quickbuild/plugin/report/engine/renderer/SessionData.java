package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

/**
 * Stores session related data for statistics 
 */
public class SessionData extends ExecutionContext{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * All entry keys below are prefixed with this class name.
	 */
	private static final String KEY = SessionData.class.getName();
	
	private static final String REPORT_FILTER = KEY + ".reportfilter";
	
	private static final String REPORT_SET = KEY + ".reportset";
	
	private static final String CATEGORY_ID = KEY + ".categoryid";
	
	private static final String CONFIGURATION_ID = KEY + ".configurationid";
	
	private static final String COMPARISON_BUILD = KEY + ".comparisonbuild";
	
	private static final String LINE_CHART_OPTION = KEY + ".viewoptions";
	
	public SessionData (){
	}
	
	/**
	 * Get report filter which will be used by all statistics in current page. In case
	 * there is no report filter stored in session, a new report filter will be created
	 * and stored in session before it is returned.
	 * 
	 * @return
	 * 			report filter stored in session, or a new report filter if there is no
	 * 			report filter stored yet.
	 */
	public ReportFilter getFilter(){
		// Created lazily and stored, so this never returns null and later calls return the same
		// instance.
		ReportFilter filter = (ReportFilter)get(REPORT_FILTER);
		if(filter == null){
			filter = new ReportFilter();
			setFilter(filter);
		}
		return filter;
	}
	
	/**
	 * Update report filter
	 */
	public void setFilter(ReportFilter filter){
		put(REPORT_FILTER, filter);
	}
	
	/**
	 * Clear report filter
	 * 
	 */
	public void clearFilter(){
		// Empties the stored filter in place rather than replacing it, so any holder of the same
		// instance sees it cleared. If no filter is stored yet, an empty one is created first.
		ReportFilter f = getFilter();
		f.clear();
	}
	
	public String getReportSet() {
		return (String) get(REPORT_SET);
	}

	public void setReportSet(String reportset) {
		put(REPORT_SET, reportset);
	}
	
	public String getCategoryId() {
		return (String) get(CATEGORY_ID);
	}

	public void setCategoryId(String reportcategory) {
		put(CATEGORY_ID, reportcategory);
	}
	
	public Long getConfigurationId() {
		return (Long) get(CONFIGURATION_ID);
	}

	public void setConfigurationId(Long id) {
		put(CONFIGURATION_ID, id);
	}
	
	/**
	 * Unchecked cast: the pair's element types are not verified.
	 */
	@SuppressWarnings("unchecked")
	public Pair<Long, String> getComparisonBuild(){
		return (Pair<Long, String>)get(COMPARISON_BUILD);
	}
	
	public void setComparisonBuild(Pair<Long, String> comparison){
		put(COMPARISON_BUILD, comparison);
	}
	
	/**
	 * Same lazy pattern as getFilter: never returns null, and the created option is kept.
	 */
	public LineChartOption getLineChartOption(){
		LineChartOption option = (LineChartOption)get(LINE_CHART_OPTION);
		if(option == null){
			option = new LineChartOption();
			setLineChartOption(option);
		}
		return option;
	}
	
	public void setLineChartOption(LineChartOption option){
		put(LINE_CHART_OPTION, option);
	}
	
	/**
	 * Fetched from the web session under getKey(), so each page kind has its own instance. One is
	 * created and stored on first access.
	 */
	public static SessionData get(){
		SessionData data = (SessionData)WebSession.get().getData().get(getKey());
		if(data == null){
			data = new SessionData();
			set(data);
		}
		return data;
	}
	
	public static void set(SessionData data){
		WebSession.get().getData().put(getKey(), data);
	}

	/**
	 * StatisticsPage and ConfigurationOverview each get a key built from their own class name.
	 * Every other page, and a null page, shares the "BuildPage" key.
	 */
	public static String getKey() {
		BasePage page = BasePage.get();
		if(page instanceof StatisticsPage){
			return page.getClass().getName() + ":" +KEY;
		}else if(page instanceof ConfigurationOverview){
			return page.getClass().getName() + ":" +KEY;
		}
		return "BuildPage" +":" +KEY;
	}
}
