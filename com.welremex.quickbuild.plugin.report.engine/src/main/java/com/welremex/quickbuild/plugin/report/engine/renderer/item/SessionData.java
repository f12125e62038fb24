/*
 * Holds per-session report state: filter, current report set, view option, category id and
 * configuration id. The static get and set store it in the web session's data map under a key
 * built from the current page class. So every page of the same class in one session shares one
 * instance, while different page classes keep separate state.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.ViewOption;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;

public class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;
    
	private ReportFilter filter;
	
	private String currentReportSet;
	
	private ViewOption viewOption;
	
	private String currentCategoryId;

	private Long configurationId;
	
    public ReportFilter getFilter() {
		return filter;
	}

	public void setFilter(ReportFilter filter) {
		this.filter = filter;
	}

	public String getCurrentReportSet() {
		return currentReportSet;
	}

	public void setCurrentReportSet(String currentReportSet) {
		this.currentReportSet = currentReportSet;
	}

	public ViewOption getViewOption() {
		return viewOption;
	}

	public void setViewOption(ViewOption viewOption) {
		this.viewOption = viewOption;
	}

	public String getCurrentCategoryId() {
		return currentCategoryId;
	}

	public void setCurrentCategoryId(String currentCategoryId) {
		this.currentCategoryId = currentCategoryId;
	}

	public Long getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	/**
	 * Resets the filter, report set and view option, but leaves currentCategoryId and
	 * configurationId as they are.
	 */
	public void clear() {
		filter = null;
		currentReportSet = null;
		viewOption = null;
	}
    
    /**
     * Creates and stores an empty instance on first access, so callers never get null back.
     */
    public static SessionData get() {
    	SessionData data = (SessionData) WebSession.get().getData().get(getKey());
    	if (data == null) {
    		data = new SessionData();
    		set(data);
    	}
    	return data;
    }
    
    public static void set(SessionData params) {
		WebSession.get().getData().put(getKey(), params);    	
    }
    
    /**
     * Joins the page class name and this class name with a colon; for a page class p.MyPage the
     * key is "p.MyPage:" followed by this class's full name.
     */
    public static String getKey() {
    	return BasePage.get().getClass().getName() + ":" + SessionData.class.getName();
    }
}
