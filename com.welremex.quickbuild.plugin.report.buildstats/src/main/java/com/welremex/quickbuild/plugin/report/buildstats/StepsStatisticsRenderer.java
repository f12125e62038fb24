/*
 * Builds one duration chart item per distinct step path found in the "stepstats" table of the
 * current configuration's DEFAULT stats directory, the directory and table StepStatsCollector
 * writes. The list is rebuilt on each getItems call by opening that database read-only, and
 * StepsStatsPanel renders the items.
 */
package com.welremex.quickbuild.plugin.report.buildstats;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.buildstats.web.StepStatisticsItem;
import com.welremex.quickbuild.plugin.report.buildstats.web.StepsStatsPanel;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.io.File;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Statistics of the steps of a configuration's builds: one item per step path recorded in the
 * configuration's "stepstats" report, charting the step's duration.
 */
public class StepsStatisticsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * This constant serves as the renderer's title and tab name and as the tab name of every item,
	 * so the items group under one Steps tab.
	 */
	public static final String STEPS_TAB = "Steps";

	public StepsStatisticsRenderer(ReportCategory category) {
		super(category);
		setTitle(STEPS_TAB);
		setTabName(STEPS_TAB);
	}

	/**
	 * The steps recorded for the current configuration, ordered by path; empty without a
	 * configuration or recorded steps.
	 */
	@Override
	public List<StatisticsItem> getItems() {
		List<StatisticsItem> items = Lists.newArrayList();
		for (String each : getStepPaths(Context.getConfiguration())) {
			// Each item reads the duration column of stepstats for its step path and formats it as
			// a duration; the path is also its title.
			StepStatisticsItem item = new StepStatisticsItem(getCategory(), each);
			item.setReportName("stepstats");
			item.setValueExpression("duration");
			item.setDataType(DataTypes.DURATION);
			item.setTitle(each);
			item.setTabName(STEPS_TAB);
			items.add(item);
		}
		return items;
	}

	private List<String> getStepPaths(Configuration configuration) {
		List<String> paths = Lists.newArrayList();
		if (configuration == null)
			return paths;
		File dir = getCategory().getReportDirOfStats(configuration, "DEFAULT");
		CategoryDb db = getCategory().getCategoryDb(dir);
		// A missing database yields the empty list without being opened.
		if (!db.exists())
			return paths;
		try {
			db.open(DbStore.Mode.READ_ONLY, "StepsStatisticsRenderer::getStepPaths");
			// DISTINCT gives each step path once, however many builds recorded it; rows come back
			// with the path as their only column, read at index 0.
			SqlBuilder query = SqlBuilder.query().select("DISTINCT stepPath").from("stepstats")
					.orderby(new Order("stepPath", true));
			for (Object[] each : db.queryForArrayList(query))
				paths.add((String) each[0]);
		} finally {
			// The database is closed in finally, even if the query fails.
			db.close();
		}
		return paths;
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new StepsStatsPanel(id, this, model);
	}
}
