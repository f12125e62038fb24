/*
 * Builds a Wicket panel with a line chart that tracks values across builds, taken from the first
 * row of the loaded report. Each configured value item names a list-valued column. Its entries are
 * paired by position with the build ids listed in the renderer's build column, and each pair
 * becomes one chart point labelled with that build's version. The chart is computed in a
 * detachable model that calls getLineChartReportSet, which reads the report through getReport.
 * loadReport narrows the rows with the context's report filter when one is set, and a link opens
 * the statistics page for the renderer's category.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.historylinechart;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypeFactory;
import com.welremex.quickbuild.plugin.report.engine.datatype.ListType;
import com.welremex.quickbuild.plugin.report.engine.exception.ColumnNotFoundException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.ChartReportLoadingOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.LineChartMetaData;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.LineChartReport;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.LineChartReportSet;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.StatsLineChart;
import com.welremex.quickbuild.plugin.report.engine.renderer.reportstats.StatsDataItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.ViewOption;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.chart.JFreeChartPanel;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * The panel that displays the line chart report.
 *
 */
public class HistoryLineChartPanel extends AbstractReportPanel<HistoryLineChartRenderer> {

	private static final long serialVersionUID = 1L;

	/**
	 * Copied from the renderer's max size at construction; a positive value keeps only the most
	 * recent points of each series, while zero or a negative value keeps all of them.
	 */
	private int maxLength;

	public HistoryLineChartPanel(String id, HistoryLineChartRenderer renderer, 
			IModel context) {
		super(id, renderer, context);

		String title = renderer.getTitle();

        // The title label stays in the markup but is hidden when the title is null or empty.
        add(new Label("title", title).setVisible(!StringUtils.isEmpty(title)));

        maxLength = renderer.getMaxSize();

		// The chart is 560 by 160 and is rebuilt from the report set whenever the model loads
		// again after being detached.
		add(new JFreeChartPanel("chart", 560, 160, new LoadableDetachableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected Object load() {
				StatsLineChart lineChart = new StatsLineChart(getLineChartReportSet());
				return lineChart.getChart();
			}
		}));
		
		add(new Link("toStatistics") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick() {
				// The category name is lowercased with spaces turned into underscores, so "Unit
				// Tests" becomes "unit_tests", and it is passed as the only element of the array.
				setResponsePage(new StatisticsPage(Context.getConfiguration().getId(), 
								new String[] {getRenderer().getCategory().getName().toLowerCase().replaceAll(" ", "_")}));
			}
			
		});
	}
	
	/**
	 * Builds one line chart series per value item that resolves to a column, grouping by version.
	 */
	protected LineChartReportSet getLineChartReportSet() {
		DataReport report = getReport();

		ViewOption vo = new ViewOption();
        vo.setGroupOption(GroupOption.BY_VERSION);
        LineChartReportSet reports = new LineChartReportSet(vo);
        
        // An empty report yields a set with no series.
        if (report.getRowsCount() == 0) 
        	return reports;
        
        // Only the first row is read, because each of its cells holds a whole history list.
        DataRow row = report.getRows().get(0);
        
        List<StatsDataItem> valueItems = getRenderer().getValueItems();
        
        for (int index = 0; index < valueItems.size(); index++) {
    		StatsDataItem item = valueItems.get(index);
        	DataColumn column = null; 
        	try {
				// A missing column is swallowed, leaving column null so the item is skipped.
				column = report.getColumn(item.getValueExpression());
			} catch (ColumnNotFoundException e) {
			}
			if (column == null)
				continue;

			// The column must hold lists; the list's item type becomes the type of the series'
			// single value column.
			ListType listType = (ListType) column.getDataType();
			LineChartMetaData meta = new LineChartMetaData(new DataColumn(column
					.getColumnName(), listType.getItemType()));

			ChartReportLoadingOption option = new ChartReportLoadingOption();
			option.setGroupOption(GroupOption.BY_VERSION);
			LineChartReport chartReport = new LineChartReport(meta, option);

			List list = (List) row.getValue(item.getValueExpression());
			List buildList = (List) row.getValue(getRenderer().getBuildColumn());

			// Using the shorter length means every value has a build id to pair with.
			int size = Math.min(list.size(), buildList.size());
			
			if (maxLength > 0) {
				if (size > maxLength) {
					// With 30 values, 30 builds and maxLength 25, subList(5, 30) keeps the last 25
					// of each list.
					list = list.subList(size - maxLength, list.size());
					buildList = buildList.subList(size - maxLength, buildList.size());
					size = maxLength;
				}
			}

			// Starting at 0 means a series of only negative values reports a max of 0; values that
			// cast to null are left out of the max.
			double max = 0;
			
			for (int i = 0; i < size; i++) {
				BuildFragment build = ReportUtils.getBuildFragment((Long)buildList.get(i));
				// A build id that resolves to no build fragment adds no point.
				if (build == null) 
					continue;
				DataRow destRow = chartReport.addRow();
				Double v = ((Double)DataTypeFactory.DOUBLE.typeCast(list.get(i)));
				if (v != null)
					max = Math.max(max, v.doubleValue());
				// The raw list value is stored, not the cast double.
				destRow.setValue(0, list.get(i));
				destRow.setValue("_LABEL", build.getVersion());
				StringBuffer sb = new StringBuffer();
				// The tooltip reads "title: <strong>value</strong>", using the value as the row
				// formats it.
				sb.append(item.getTitle()).append(": <strong>");
				sb.append(destRow.getValueAsString(0)).append("</strong>");
				destRow.setValue("_TOOLTIP", sb.toString());

				sb = new StringBuffer();

				// The build link is the build URL followed by the category name, lowercased with
				// underscores.
				sb.append("<a href=\"" + ReportUtils.getBuildUrl(build));
				sb.append("/" + getRenderer().getCategory().getName().replaceAll(" ", "_").toLowerCase());
				sb.append("\">");
				sb.append(build.getVersion());
				sb.append("</a>");
				
				destRow.setValue("_BUILD_INFO", "Version: " + sb.toString());
				// Each point stands for exactly one build.
				destRow.setValue("_BUILDSTOTAL", 1);
			}

			chartReport.setMaxValue(max);

			reports.add(chartReport);
		}		
		
		return reports;
	}
	
	/**
	 * Without a context or a report filter, the superclass report is returned as is; otherwise a
	 * new instance of the report gets only the rows that pass the filter.
	 */
	@Override
	public DataReport loadReport() {
		RendererContext context = getContext();
		if (context == null)
			return super.loadReport();
		
		ReportFilter filter = context.getReportFilter();
		if (filter == null) 
			return super.loadReport();
		
		DataReport report = super.loadReport();
		DataReport result = report.newInstance(false);
		
		List<DataRow> rows = report.getFilteredRows(filter);
		result.setRows(rows);		
		return result;
	}	
}
