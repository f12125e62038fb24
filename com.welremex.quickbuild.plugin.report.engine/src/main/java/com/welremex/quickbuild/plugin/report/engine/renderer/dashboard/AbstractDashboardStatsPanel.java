/*
 * Base panel for dashboard items that show one row of report data and evaluate expressions against
 * it. A LoadableDetachableModel builds an ItemContext once per request cycle. In
 * aggregation-overview mode it uses the aggregated report stats. Otherwise it uses the default
 * report plus the first row of the previous finished build's report, placed under "previous". The
 * expression map joins the row fields, the previous stats, a "utils" helper and any entries a
 * subclass adds in buildContext, and onDetach drops the cached context.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.dashboard;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class AbstractDashboardStatsPanel extends AbstractReportPanel {

	private static final long serialVersionUID = 1L;

	protected IModel<ItemContext> contextModel = 
		new LoadableDetachableModel<ItemContext>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected ItemContext load() {
			return createItemContext();
		}
		
	};

	public AbstractDashboardStatsPanel(String id, AbstractRenderer renderer, 
			IModel<RendererContext> model) {
		super(id, renderer, model);
	}
	
	/**
	 * isCalcStats and isLoadPrevious are exact opposites, so aggregation overview never loads
	 * previous-build stats.
	 */
	protected boolean isCalcStats() {
		if (getRenderer().getMode() == RendererMode.AGGREGATION_OVERVIEW)
			return true;
		else
			return false;
	}

	protected boolean isLoadPrevious() {
		if (getRenderer().getMode() == RendererMode.AGGREGATION_OVERVIEW)
			return false;
		else
			return true;
	}

	protected ItemContext createItemContext() {
		ItemContext context = new ItemContext();
		context.setReportPanel(this);
		DataReport report;
		if (isCalcStats())
			report = getReportStats();
		else
			report = getDefaultReport();
		
		DataRow row;
		// An empty report still gets a blank DataRow tied to it, so expressions always have a map;
		// only row 0 is ever used.
		if (report.isEmpty())
			row = new DataRow(report);
		else
			row = report.getRow(0);
		context.setDataRow(row);
		
		// Later puts overwrite earlier keys: a row column named "previous" or "utils" is replaced,
		// and buildContext entries override everything.
		Map<String, Object> expContext = row.toMap();
		if (isLoadPrevious()) {
			Map<String, Object> previousStats = getPreviousStats();
			expContext.put("previous", previousStats);
			context.setPrevStats(previousStats);
		}
		expContext.put("utils", ReportUtils.getInstance());		
		expContext.putAll(buildContext());
		context.setExpressionContext(expContext);
		
		context.setBuild(getBuild());
		context.setConfiguration(getConfiguration());
		context.setReportSet(getReportSet());
		return context;
	}

	/**
	 * Hook for subclasses to add expression variables; empty by default.
	 */
	protected Map<String, Object> buildContext() {
		return Collections.emptyMap();
	}
	
	protected ItemContext getItemContext() {
		return contextModel.getObject();
	}

	/**
	 * Returns an empty map when reports are hidden for the category, there is no previous finished
	 * build, its report directory is missing, or its report is empty. Otherwise it returns row 0
	 * of the previous build's report, read with the same report set and data source.
	 */
	protected Map<String, Object> getPreviousStats() {
		if (!ReportHelper.isShowReports(renderer.getCategory())) 
			return Collections.emptyMap();
		
		Build build = getBuild();
		BuildManager bm = Quickbuild.getInstance(BuildManager.class);
		Build previous = bm.getPreviousFinished(build);
		
		if (previous == null)
			return Collections.emptyMap();
		
		AbstractRenderer r = getRenderer();
		ReportCategory category = r.getCategory();
		File dbDir = category.getReportDirOfBuild(previous, getReportSet());
		if (!dbDir.exists())
			return Collections.emptyMap();
		
		ReportDataSource rds = r.getDataSource();
		DataReport report = category.loadReport(dbDir, rds);
		if (report.isEmpty()) {
			return Collections.emptyMap();
		} else {
			DataRow row = report.getRow(0);
			return row.toMap();
		}
	}


	public IModel<ItemContext> getContextModel() {
		return contextModel;
	}

	@Override
	public void onDetach() {
		// Drops the cached ItemContext so the next request builds it again.
		if (contextModel != null)
			contextModel.detach();
		super.onDetach();
	}

}
