/*
 * A tab that renders one renderer's report and keeps the user's per-session report state
 * consistent. getPanel takes the report set from the 'reportset' request parameter, or else from
 * getReportSet. It then updates SessionData through resetSessionData and renders with a new
 * RendererContext. getReportSet keeps the session's report set while it is still valid for the
 * renderer's mode, and otherwise falls back to the first available set.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class ReportTab extends Tab {

	private static final long serialVersionUID = 1L;

	protected final AbstractRenderer renderer;
	
	public ReportTab(String title, AbstractRenderer renderer) {
		super(title);
		this.renderer = renderer;
	}
	
	public ReportTab(AbstractRenderer renderer) {
		// The tab title is the renderer's own tab name.
		super(renderer.getTabName());
		this.renderer = renderer; 
	}
	
	@Override
	public Panel getPanel(String id, Map<String, String> params) {
		RendererContext context = new RendererContext();
		
		// A null params map is treated like a request without the parameter.
		String requestedReportSet = params==null?null:params.get("reportset");
		if (!Strings.isNullOrEmpty(requestedReportSet)) {
			context.setReportSet(requestedReportSet);
		} else {
			context.setReportSet(getReportSet());
		}
		// This call must follow the choice of report set, because resetSessionData ends by writing
		// the chosen set back to the session.
		resetSessionData(context);
		return renderer.render(id, Model.of(context));
	}
	
	protected String getReportSet() {
		String reportset = SessionData.get().getReportSet();
		
		String[] reportsets;
		RendererMode mode = renderer.getMode();
		// The mode decides where report sets come from: the current build, the configuration's
		// statistics, or its aggregations. Any other mode throws IllegalArgumentException.
		if (mode == RendererMode.BUILD) {
			reportsets = renderer.getCategory().getReportSetsOfBuild(Context.getBuild());
		} else if (mode == RendererMode.STATISTICS) {
			reportsets = renderer.getCategory().getReportSetsOfStats(Context.getConfiguration());
		} else if (mode == RendererMode.AGGREGATION_STATS || mode == RendererMode.AGGREGATION_OVERVIEW) {
			reportsets = renderer.getCategory().getReportSetsOfAggregation(Context.getConfiguration());
		} else {
			throw new IllegalArgumentException("Unsupported renderer mode " + mode);
		}
		// checkArgument throws IllegalArgumentException when no report set exists, so a panel must
		// only be requested when sets exist, as the tab contributions check before creating tabs.
		Preconditions.checkArgument(reportsets.length > 0, 
				"Report sets should always greater than 0, or we will not display the panel.");
		
		// If the session holds 'B' and the sets are [A, B], 'B' is kept. If the session holds 'C'
		// or nothing, 'A' is returned.
		if (!Strings.isNullOrEmpty(reportset) && ArrayUtils.contains(reportsets, reportset)) {
			return reportset;
		} else {
			return reportsets[0];
		}
	}
	
	/**
	 * We use session data to guarantee that, if user change the report category or configuration, 
	 * the old data should not invade to the new category or configuration.
	 */
	protected void resetSessionData(RendererContext context) {
		SessionData data = SessionData.get();
		
		Long currentConfiguration = Context.getConfiguration().getId();
		String currentId = renderer.getCategory().getId();
		String oldId = data.getCategoryId();
		
		// A change of either configuration or category clears all session data. A fresh session
		// with null ids differs from any real configuration id, so it is cleared too.
		if (!Objects.equal(currentConfiguration, data.getConfigurationId()) || !Objects.equal(currentId, oldId)) 
			data.clear();
		else {
			// Same configuration and same category: in build mode the filter object is kept but
			// its contains and advanced parts are dropped, and in other modes the whole filter is
			// removed.
			ReportFilter filter = data.getFilter();
			if (renderer.getMode() == RendererMode.BUILD) {
				filter.setContainsFilter(null);
				filter.setAdvancedFilter(null);
				data.setFilter(filter);
			} else {
				data.setFilter(null);
			}
		}
		
		// Storing the current ids and report set gives the next call the state to compare against.
		data.setCategoryId(currentId);
		data.setConfigurationId(currentConfiguration);
		data.setReportSet(context.getReportSet());
	}
}
