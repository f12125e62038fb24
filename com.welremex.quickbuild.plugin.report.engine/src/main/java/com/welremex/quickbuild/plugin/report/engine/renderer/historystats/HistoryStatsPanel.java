/*
 * Draws, for one report set, a line chart of statistics values build by build, under a title and
 * beside a link to the category's statistics tab. loadLineChart reads the first row of the default
 * report. In that row the renderer's build column holds a list of build ids, and each value item's
 * column holds a list of values at the matching positions. The builds are loaded and capped to the
 * renderer's maxSize. Each value item then becomes one series with one point per build.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.historystats;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.ListType;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChart;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartSetting;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;
import com.welremex.quickbuild.web.chart.JFreeChartPanel;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.io.File;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.jfree.chart.JFreeChart;

public class HistoryStatsPanel extends AbstractReportPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Width and height handed to the chart panel.
	 */
	final static int DEFAULT_WIDTH = 560;
	final static int DEFAULT_HEIGHT = 160;
	
	public HistoryStatsPanel(String id, HistoryStatsRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
		
		add(new Label("title", renderer.getTitle()));
		// The chart is rebuilt from the report every time the model is read, not cached.
		JFreeChartPanel chart = new JFreeChartPanel("chart", DEFAULT_WIDTH, DEFAULT_HEIGHT, new AbstractReadOnlyModel<JFreeChart>() {

			private static final long serialVersionUID = 1L;

			@Override
			public JFreeChart getObject() {
				LineChart lineChart = loadLineChart();
				return lineChart.getChart();
			}
			
		}); 
		add(chart);
		
		add(new Link<Void>("toStatistics") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick() {
				// Opens the statistics page on the tab derived from the category name, the same
				// tab the gadget title links to.
				setResponsePage(new StatisticsPage(getConfiguration().getId(), 
						new String[] {Tab.title2id(renderer.getCategory().getName())}));
			}

		});

	}

	@SuppressWarnings("unchecked")
	protected LineChart loadLineChart() {
		DataReport report = getDefaultReport();
		
		List<LineChartData> series  = Lists.newArrayList();

		List<StatisticsItem> items = getRenderer().getValueItems();

		LineChartOption option = new LineChartOption();
		option.setPrimaryItem(items.get(0));
		
		if (items.size() > 1) {
			option.setCompareOption(CompareOption.OTHER_METRICS);
			List<StatisticsItem> comparisonItems = Lists.newArrayList();
			for (int i=1; i<items.size(); i++) {
				comparisonItems.add(items.get(i));				
			}
			option.setComparisonItems(comparisonItems);
		}
		
		// With no data the chart still gets the configured option but no series.
		if (report==null || report.isEmpty()) {
			return new LineChart(series, true, option);
		} 
		DataRow row = report.getRow(0);
		// The build column cell must hold a List<Long> of build ids; the value lists are matched
		// to it by position.
		List<Long> ids = (List<Long>)row.getValue(getRenderer().getBuildColumn());
		if (ids.isEmpty()) {
			return new LineChart(series, true, option);
		} else {
			Builds versionBuilds = BuildUtils.getBuilds(ids, 0);
			// A maxSize of 0 or less keeps every build. With maxSize 25 and 40 builds, subList(15,
			// 40) keeps the final 25.
			if (getRenderer().getMaxSize() > 0 && versionBuilds.size() > getRenderer().getMaxSize()) {
				versionBuilds = new Builds(versionBuilds.subList(versionBuilds.size()-getRenderer().getMaxSize(), versionBuilds.size()));
			}
			
			option.setGroupOption(GroupOption.BY_VERSION);
			option.setIgnoreNoBuildDays(true);
			
			for (StatisticsItem each: items) {
				StatisticsItem s = new StatisticsItem(each);
				// Each value item's type must be a ListType; each point carries a single element,
				// so the series uses the item type. The type is set on s, built from each, not on
				// each itself.
				ListType dataType = (ListType) each.getDataType(); 
				s.setDataType(dataType.getItemType());
				LineChartSetting setting = new LineChartSetting(s);
				setting.setTitle(s.getTitle());
				
				LineChartData data = new LineChartData(setting, option);
				series.add(data);

				List<Object> values = (List<Object>)row.getValue(each.getValueExpression());
				
				// max starts at 0 and min at Double.MAX_VALUE, so values -3 and -1 give max 0 and
				// min -3. If no build matches, min stays at Double.MAX_VALUE.
				double max = 0;
				double min = Double.MAX_VALUE;
				for (int i=0; i<versionBuilds.size(); i++) {
					BuildFragment build = versionBuilds.get(i);
					// A linear search per build; builds whose id is missing from ids produce no
					// point.
					Integer index = getIndexOfBuild(build.getId(), ids);
					if (index != null) {
						double value;

						// A value list shorter than the id list plots the missing positions as 0.
						if (index >= values.size()) {
							value = 0;
						} else {
							value = (Double)DataTypes.DOUBLE.typeCast(values.get(index));
						}
						LineChartItem item = new LineChartItem();
						item.setFromBuild(build);
						item.setToBuild(build);
						// Each point stands for exactly one build, so the counts are 1 and min,
						// max and value are equal. SUCCESSFUL and RECOMMENDED count as succeeded,
						// and every other status counts as failed.
						if (build.getStatus() == Build.Status.SUCCESSFUL 
								|| build.getStatus() == Build.Status.RECOMMENDED)
							item.setSucceeded(1);
						else
							item.setFailed(1);
						item.setValidBuilds(1);
						item.setTotalBuilds(1);
						item.setMax(value);
						item.setMin(value);
						item.setValue(value);

						data.addItem(item);
						
						max = Math.max(value, max);
						min = Math.min(value, min);
					}
				}
				
				data.setMax(max);
				data.setMin(min);
				
				data.setPeriodMax(max);
				data.setPeriodMin(min);
			}

			return new LineChart(series, true, option);
			
		} 
	}
	
	@Override
	public File getDbDir() {
		ReportCategory category = renderer.getCategory();
		return category.getReportDirOfStats(getConfiguration(), getReportSet());
	}
	
	/**
	 * Returns the first position whose id equals the given one, compared with Objects.equal so
	 * nulls match each other, or null when there is none.
	 */
	protected Integer getIndexOfBuild(Long id, List<Long> list) {
		for (int i=0; i<list.size(); i++) {
			if (Objects.equal(id, list.get(i))) {
				return i;
			}
		}
		return null;
	}
	
	@Override
	public HistoryStatsRenderer getRenderer() {
		return (HistoryStatsRenderer) super.getRenderer();
	}

}
