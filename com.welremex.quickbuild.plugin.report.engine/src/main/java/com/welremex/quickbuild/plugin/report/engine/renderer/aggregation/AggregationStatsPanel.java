/*
 * Statistics panel for aggregation report sets of the current configuration, drawing a line chart
 * with one series per loaded dataset. loadLineChart chooses which series to build from the chart
 * option, and loadChartData titles each series and fills it through loadReport. loadReport reads
 * the aggregation directory of the current report set with a day-range restriction. The header
 * adds delete links for the current set and for all sets, and the summary labels averaged types.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datatype.DurationType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChart;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartSetting;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsHeaderPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatsSummaryPanel;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.io.File;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class AggregationStatsPanel extends StatisticsPanel {
	
	private static final long serialVersionUID = 1L;

	public AggregationStatsPanel(String id, StatisticsRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	protected LineChart loadLineChart() {
		// Series order is chart order, and the primary metric over the primary range always comes
		// first.
		List<LineChartData> series = Lists.newArrayList();
		StatisticsItem primaryItem = getPrimaryItem();
		
		//Load primary metrics data.
		LineChartData data = loadChartData(getConfiguration().getId(), primaryItem, chartOption.getPrimaryDateRange());
		series.add(data);
		
		//load compared series
		if(isCompareToPast()){
			data = loadChartData(getConfiguration().getId(), primaryItem, chartOption.getComparisonDateRange());
			series.add(data);
		}else{
			switch(chartOption.getCompareOption()){
				case OTHER_METRICS:
					List<StatisticsItem> comparisonItems = chartOption.getComparisonItems();
					for(StatisticsItem each: comparisonItems){
						// The primary item is skipped so it isn't drawn twice among the comparison
						// series.
						if(Objects.equal(each, primaryItem)){
							continue;
						}
						data = loadChartData(getConfiguration().getId(), each, chartOption.getPrimaryDateRange());
						series.add(data);						
					}
					break;
				case OTHER_CONFIGURATION:
					List<Long> comparisonIds = chartOption.getComparisonConfigs();
					for(Long each: comparisonIds){
						// Comparison configurations load the primary item over the primary range;
						// the current configuration is skipped because the primary series already
						// covers it.
						if(Objects.equal(each, getConfiguration().getId())){
							continue;
						}
						data = loadChartData(each, primaryItem, chartOption.getPrimaryDateRange());
						series.add(data);	
					}
					break;
				default:
					break;
			}
		}
		return new LineChart(series, isShowBuildInfo(), chartOption);
	}

	@Override
	public boolean hasExcludingFailed() {
		return false;
	}
	
	@Override
	public boolean isShowBuildInfo() {
		// Returns false; the same value is passed to LineChart when the chart is built.
		return false;
	}
	
	static class AggregationStatsSummaryPanel extends StatsSummaryPanel{

		private static final long serialVersionUID = 1L;

		public AggregationStatsSummaryPanel(String id, StatisticsPanel parentPanel) {
			super(id, parentPanel);
		}
			
		@Override
		protected String getSummaryUnit(LineChartData data) {
			DataType dataType = data.getDataType();
			
			// Duration and percent values are labelled as averages; other types show the series
			// title instead, e.g. a configuration name when comparing configurations.
			if(dataType instanceof DurationType){
				return "(avg.)";
			}else if(dataType instanceof PercentType){
				return "(avg.)";
			}else{
				return data.getSetting().getTitle();
			}
		}
	}
	
	@Override
	protected Component createStatsSummary(String id) {
		return new AggregationStatsSummaryPanel(id, this);
	}
	
	@Override
	protected Component createStatsHeader(String id) {
		return new StatisticsHeaderPanel(id, this){
			private static final long serialVersionUID = 1L;
			
			@Override
			protected Component createDeleteLink(String id){
				AjaxLink<Void> link = new AjaxLink<Void>(id){
					private static final long serialVersionUID = 1L;

					@Override
					public void onClick(AjaxRequestTarget target) {
						// Deletes the current set for the configuration in context. If no set
						// remains it returns to the statistics page; otherwise it selects the
						// first remaining set in the session and repaints the parent panel.
						ReportCategory category = parentPanel.getRenderer().getCategory();
						category.deleteReportSetOfAggregation(Context.getConfiguration(), parentPanel.getReportSet());
						
						String[] reportsets = parentPanel.getReportSets();
						if(reportsets.length == 0){
							setResponsePage(new StatisticsPage(Context.getConfiguration().getId()));
						}else{
							SessionData.get().setReportSet(reportsets[0]);
							target.add(parentPanel);
						}
					}
					
					@Override
					public void onConfigure(){
						super.onConfigure();
						// Shown only with DELETE_REPORT permission, delete buttons enabled and at
						// least one set to delete.
						setVisibilityAllowed(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_REPORT.name())
								&& hasDeleteButtons()
								&& parentPanel.getReportSets().length > 0);
					}
				};
				link.add(new ConfirmBehavior(Model.of("Are you sure you want to permanent delete the current aggregation set?")));
				return link;
			}

			@Override
			protected Component createDeleteAllLink(String id) {
				AjaxLink<?> link = new AjaxLink<Void>("deleteAllLink"){
					private static final long serialVersionUID = 1L;
					@Override
					public void onClick(AjaxRequestTarget target) {
						// Removes every aggregation set of the configuration in context and
						// reloads the statistics page, since no set is left to show.
						ReportCategory category = parentPanel.getRenderer().getCategory();
						category.deleteAllReportSetsOfAggregation(Context.getConfiguration());
						setResponsePage(new StatisticsPage(Context.getConfiguration().getId()));
					}
					@Override
					public void onConfigure(){
						super.onConfigure();
						// Unlike the single delete link, visibility depends on
						// hasMultipleReportSet rather than on at least one set existing.
						setVisibilityAllowed(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_REPORT.name())
								&& hasDeleteButtons()
								&& hasMultipleReportSet());
					}
				};
				link.add(new ConfirmBehavior(Model.of("Are you sure you want to permanent delete all aggregation sets?")));
				return link;
			}
		};
	}
	
	/*********************************************************************************
	 *                 METHODS TO LOAD CHART DATA.
	 *********************************************************************************/
	protected LineChartData loadChartData(Long configId, StatisticsItem item, DateRange dateRange){
		LineChartSetting setting = new LineChartSetting(item);
		setting.setDateRange(dateRange);
		
		// Series titles follow the compare option: dates formatted as MMM dd when comparing to the
		// past, the item title for metrics, and the configuration name when comparing
		// configurations.
		switch(chartOption.getCompareOption()){
			case ONE_METRIC:
				if(isCompareToPast()){
					setting.setTitle(dateRange.format("MMM dd"));
				}else{
					setting.setTitle(item.getTitle());
				}
				break;
			case OTHER_METRICS:
				setting.setTitle(item.getTitle());
				break;
			case OTHER_CONFIGURATION:
				setting.setTitle(getConfiguration(configId).getName());
				break;
			default:
				break;
		}
		
		AggregationLineChartData data = new AggregationLineChartData(setting, chartOption);
		
		// When reports are hidden the series keeps its setting but gets no points, so the chart
		// still receives one entry per series.
		if(!isShowReports()){
			return data;
		}
		
		DataReport report = loadReport(configId, item, dateRange);
		// A missing aggregation directory yields a null report and an empty series rather than an
		// error.
		if(report != null){
			data.build(report);
		}
		return data;
	}
	
	protected DataReport loadReport(Long configId, StatisticsItem itme, DateRange dateRange){
		ReportCategory category = getRenderer().getCategory();
		// The directory comes from the configuration being loaded and the panel's current report
		// set, so a compared configuration needs a set of the same name to show data.
		File dir = category.getReportDirOfAggregation(getConfiguration(configId), getReportSet());
		if(!dir.exists()){
			return null;
		}
		// Restricts rows to days from the range begin to its end, both inclusive.
		return category.loadReport(dir, getRenderer().getReportName(), 
				Restrictions.ge("day", dateRange.getBeginDate()), 
				Restrictions.le("day", dateRange.getEndDate())); 
	}
	
	@Override
	public String[] getReportSets() {
		ReportCategory category = getRenderer().getCategory();
		// Lists the sets of the configuration in context, not those of any compared configuration.
		return category.getReportSetsOfAggregation(Context.getConfiguration());
	}
	
	@Override
	public boolean isByVersionDisabled() {
		// Matches AggregationLineChartData.build, which rejects by-version grouping.
		return true;
	}
}
