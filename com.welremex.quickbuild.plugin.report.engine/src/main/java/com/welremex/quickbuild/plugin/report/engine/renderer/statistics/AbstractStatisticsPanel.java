/*
 * Builds a LineChart for the current configuration. The constructor takes the chart option from
 * the renderer context, or else from the session. It then repairs the option against the
 * renderer's items and stores it back in the session. loadLineChart runs lazily through a
 * detachable model: it finds builds in the primary date range, loads a series for the primary
 * item, then adds either a past-range series or one series per comparison metric or configuration.
 * Each series is titled by compare option and filled from a stats report filtered to its builds'
 * id range.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChart;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartSetting;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.DateRange;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

/*
 * Panel displaying a line chart of statistics items, optionally compared
 * to other metrics, other configurations or a past date range.
 */
public class AbstractStatisticsPanel extends Panel implements IAjaxIndicatorAware {
	private static final long serialVersionUID = 1L;
	
	protected final StatisticsRenderer renderer;
	
	protected final LineChartOption chartOption;
		
	private final IModel<LineChart> chartModel;

	/**
	 * Report set cached once looked up; a null result is looked up again on the next call.
	 */
	private String reportset;
	
	@SuppressWarnings("unused")
	int chartWidth = -1;
	
	public AbstractStatisticsPanel(String id, StatisticsRenderer renderer, IModel<RendererContext> model) {
		super(id, model);
		
		this.renderer = renderer;
		// The context is read once here, so later changes to its chart option are not picked up by
		// this panel.
		RendererContext context = model.getObject();
		LineChartOption option = context.getLineChartOption();
		if (option == null)
			this.chartOption = SessionData.get().getLineChartOption();
		else
			this.chartOption = option;
		// Validation mutates chartOption in place, which may be the session's own object.
		validateChartOption();
		
		setOutputMarkupId(true);
		
		// The chart is built on first getLineChart in a request and dropped in onDetach, so each
		// request rebuilds it.
		this.chartModel = new LoadableDetachableModel<LineChart>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected LineChart load() {
				return loadLineChart();
			}
			
		};
	}
	
	protected void validateChartOption() {
		StatisticsItem primaryItem = chartOption.getPrimaryItem();
		List<StatisticsItem> availables = renderer.getItems(); 
		// A missing primary item, or one the renderer lacks, is replaced by the first available
		// item. The renderer must therefore have at least one item, or get(0) throws.
		if (!isRenderable(primaryItem)) 
			chartOption.setPrimaryItem(availables.get(0));
		
		List<StatisticsItem> comparisonItems = chartOption.getComparisonItems();
		if (comparisonItems != null) {
			// Removes comparison items through the iterator, so the option's list must be mutable.
			Iterator<StatisticsItem> it = comparisonItems.iterator();
			while (it.hasNext()) {
				StatisticsItem each = it.next();
				if (!isRenderable(each)) 
					it.remove(); 
			}
		}
		
		// This runs after the primary item is repaired, because isByVersionDisabled dereferences
		// it. Grouping by version falls back to by day when any involved item disables it.
		if (isByVersionDisabled() && chartOption.getGroupOption() == GroupOption.BY_VERSION)
			chartOption.setGroupOption(GroupOption.BY_DAY);

		DateRange dateRange = chartOption.getPrimaryDateRange();
		// A null or invalid range is replaced by a new DateRange.
		if (dateRange == null || !dateRange.isValid()) 
			chartOption.setPrimaryDateRange(new DateRange());
		
		// Writes the repaired option back so later panels in the session start from it.
		SessionData.get().setLineChartOption(chartOption);
	}

	protected boolean isRenderable(StatisticsItem item) {
		return item != null && renderer.hasItem(item);
	}
	
	public LineChart getLineChart() {
		return chartModel.getObject();
	}
	
	protected LineChart loadLineChart() {
		// Start time used only for the debug timing message below.
		long start = System.currentTimeMillis();
		List<LineChartData> series = Lists.newArrayList();
		StatisticsItem primaryItem = getPrimaryItem();
		
		Builds builds = getBuilds(getConfiguration().getId(), chartOption.getPrimaryDateRange());

		LineChartData data = loadChartData(getConfiguration().getId(), primaryItem, builds, chartOption.getPrimaryDateRange());
		series.add(data);
		
		// Comparing to a past range applies only with ONE_METRIC. It plots the primary item over
		// the comparison range as a second series.
		if (isCompareToPast()) {
			Builds past = getBuilds(getConfiguration().getId(), chartOption.getComparisonDateRange());
			
			data = loadChartData(getConfiguration().getId(), primaryItem, past, chartOption.getComparisonDateRange());
			series.add(data);
		} else {
			switch (chartOption.getCompareOption()) {
			case OTHER_METRICS:
				List<StatisticsItem> comparisonItems = chartOption.getComparisonItems();
				for (StatisticsItem each: comparisonItems) {
					// Skips the primary item so it is not plotted twice.
					if (Objects.equal(each, primaryItem))
						continue;
					data = loadChartData(getConfiguration().getId(), each, builds, chartOption.getPrimaryDateRange());
					series.add(data);
				}
				break;
			case OTHER_CONFIGURATION:
				List<Long> comparisonIds = chartOption.getComparisonConfigs();
				for (Long each: comparisonIds) {
					// Skips the current configuration. Example: comparison configs [3, 5] with
					// current id 5 add a series for 3 only.
					if (Objects.equal(each, getConfiguration().getId()))
						continue;
					Builds comparisonBuilds = getBuilds(each, chartOption.getPrimaryDateRange());
					data = loadChartData(each, primaryItem, comparisonBuilds, chartOption.getPrimaryDateRange());
					series.add(data);
				}
				break;
			default:
				break;
			}
		}
		
		if (Context.getLogger().isDebugEnabled())
			Context.getLogger().debug("Loading line chart in " 
					+ DataTypes.DURATION.asString(System.currentTimeMillis() - start));
		
		return new LineChart(series, isShowBuildInfo(), chartOption);
	}
	
	protected boolean isShowReports() {
		return ReportHelper.isShowReports(renderer.getCategory());
	}
	
	/**
	 * With reports hidden, an empty Builds is returned and no lookup is made.
	 */
	protected Builds getBuilds(Long configId, DateRange dateRange) {
		if (!isShowReports())
			return new Builds();
		
		return ReportUtils.findBuilds(configId, dateRange, chartOption.isExcludingFailed());
	}
	
	protected LineChartData loadChartData(Long configId, StatisticsItem item, Builds builds, DateRange dateRange) {
		LineChartSetting setting = new LineChartSetting(item);

		setting.setDateRange(dateRange);
		// ONE_METRIC titles past-range series by the formatted range, such as "MMM dd", and
		// otherwise by item title. OTHER_CONFIGURATION uses the configuration name, so configId
		// must resolve to an existing configuration.
		switch (chartOption.getCompareOption()) {
		case ONE_METRIC:
			if (isCompareToPast())
				setting.setTitle(dateRange.format("MMM dd"));
			else
				setting.setTitle(item.getTitle());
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
		LineChartData data = new LineChartData(setting, chartOption);
		// Hidden reports give a titled series with no data.
		if (!isShowReports())
			return data;
			
		DataReport report = loadReport(configId, item, builds);
		// A null report, meaning there is no stats directory, leaves the series empty.
		if (report != null)
			data.build(report, builds);

		return data;
	}
	
	protected DataReport loadReport(Long configId, StatisticsItem item, Builds builds) {
		DataReport report = item.getCategory().createReport(item.getReportName());
		// With no builds, the freshly created report is returned without reading from disk.
		if (builds.isEmpty()) 
			return report;
		
		ReportCategory category = item.getCategory();
		// A null or empty report set falls back to "DEFAULT".
		String reportset = getReportSet();
		if (Strings.isNullOrEmpty(reportset))
			reportset = "DEFAULT";
		
		File dir = category.getReportDirOfStats(getConfiguration(configId), reportset);
		if (!dir.exists()) 
			return null;
		
		BuildFragment from = builds.getFrom();
		BuildFragment to = builds.getTo();
		List<Filter> filters = Lists.newArrayList();
		// Keeps rows whose buildId lies between the first and last build ids, inclusive. Subclass
		// filters are then added.
		filters.add(Restrictions.and(
				Restrictions.ge("buildId", from.getId()), 
				Restrictions.le("buildId", to.getId())));
		filters.addAll(getFilters(item));
		return category.loadReport(dir, item.getReportName(), Iterables.toArray(filters, Filter.class));
	}
	
	/**
	 * Hook for subclasses to add per-item filters; none by default.
	 */
	protected List<Filter> getFilters(StatisticsItem item) {
		return Collections.emptyList();
	}
	
	public String getReportSet() {
		// Lookup order is the field, then the renderer context, then the session.
		if (reportset == null)
			reportset = getContext().getReportSet();
		if (reportset == null)
			reportset = SessionData.get().getReportSet();
		return reportset;
	}
	
	public void setReportSet(String reportset) {
		this.reportset = reportset;
	}
	
	public DataColumn statisticsItemToDataColumn(StatisticsItem item) {
		DataType dataType = item.getDataType();
		// Boolean and enum items are charted as percentages rather than raw values.
		if (dataType instanceof BooleanType || dataType instanceof EnumType)
			dataType = DataTypes.PERCENT;
		return new DataColumn(item.getValueExpression(), dataType);
	}
	
	public StatisticsItem getPrimaryItem() {
		return chartOption.getPrimaryItem();
	}
	
	public LineChartOption getChartOption() {
		return chartOption;
	}
	
	/**
	 * True when the primary item or, under OTHER_METRICS, any comparison item disables grouping by
	 * version. The primary item must be non-null.
	 */
	public boolean isByVersionDisabled() {
		StatisticsItem primaryItem = getPrimaryItem();
		if (primaryItem.isByVersionDisabled())
			return true;
		if (chartOption.getCompareOption() == CompareOption.OTHER_METRICS) {
			List<StatisticsItem> comparisonItems = chartOption.getComparisonItems();
			for (StatisticsItem each: comparisonItems) {
				if (each.isByVersionDisabled())
					return true;
			}
		}
		return false;
	}
	
	public boolean isShowBuildInfo() {
		return true;
	}
	
	public boolean isCompareToPast() {
		return (chartOption.getCompareOption() == CompareOption.ONE_METRIC 
				&& chartOption.isCompareToPast());
	}
	
	public List<Long> getComparisonConfigs() {
		// Copies the list so removing the current configuration leaves the option untouched.
		List<Long> result = Lists.newArrayList(getChartOption().getComparisonConfigs());
		
		Long current = getConfiguration().getId();
		Iterator<Long> it = result.iterator();
		while (it.hasNext()) {
			Long each = it.next();
			if (Objects.equal(each, current))
				it.remove();
		}
		return result;
	}
	
	public List<StatisticsItem> getComparisonItems() {
		// Copies, then drops the primary item and any item this renderer does not offer.
		List<StatisticsItem> result = Lists.newArrayList(chartOption.getComparisonItems());
		StatisticsItem primaryItem = getChartOption().getPrimaryItem();
		List<StatisticsItem> availables = renderer.getItems();
		
		Iterator<StatisticsItem> it = result.iterator();
		while (it.hasNext()) {
			StatisticsItem each = it.next();
			if (Objects.equal(each, primaryItem) || !availables.contains(each))
				it.remove();
		}
		return result;
	}
	
	public String getCompareOptionLabel(CompareOption option) {
		return option.getOptionName();
	}
	
	public List<GroupOption> getGroupOptions() {
		return Arrays.asList(GroupOption.values());
	}
	
	public List<CompareOption> getCompareOptions() {
		return Arrays.asList(CompareOption.values());
	}
	
	public RendererContext getContext() {
		return (RendererContext) getDefaultModelObject();
	}
	
	public Configuration getConfiguration(Long configId) {
		return Quickbuild.getInstance(ConfigurationManager.class).get(configId);
	}
	
	public String[] getReportSets() {
		ReportCategory category = renderer.getCategory();
		return category.getReportSetsOfStats(getConfiguration());
	}
	
	protected Configuration getConfiguration() {
		return Context.getConfiguration();
	}
	
	public StatisticsRenderer getRenderer() {
		return renderer;
	}
	
	@Override
	public void onDetach() {
		// Detaching the chart model frees the loaded chart so the next request reloads it.
		if (chartModel != null)
			chartModel.detach();
		
		super.onDetach();
	}
	
	@Override
	public String getAjaxIndicatorMarkupId() {
		// Markup id of the indicator shown while Ajax requests from this panel run.
		return "global-ajax-indicator";
	}
}
