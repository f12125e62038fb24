/*
 * Renders the HISTORY_STATS report type. fromXML reads its settings, including a list of value
 * items bound to the data source's report. createReportPanel hands them to a HistoryStatsPanel.
 * getColumnNames lists the build column and then each item's value expression, which are the
 * columns that panel reads from the report's first row.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.historystats;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class HistoryStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	@Alias
	private String buildColumn;
	
	@Alias
	private int maxSize = 25;
	
	/**
	 * The first item becomes the chart's primary series and the rest become comparisons.
	 */
	private List<StatisticsItem> valueItems = Lists.newArrayList();

	public HistoryStatsRenderer(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return "HISTORY_STATS";
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> context) {
		return new HistoryStatsPanel(id, this, context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		ReportDataSource rds = getDataSource();
		String reportName = rds.getFrom();
		
		List<Element> elements = (List<Element>) (List<?>) node.selectNodes("./valueItem");
		for (Element each: elements) {
			StatisticsItem item = new StatisticsItem(category);
			item.setReportName(reportName);
			item.fromXML(each);
			valueItems.add(item);
		}
	}

	/**
	 * A build column "builds" with items "a" and "b" gives ["builds","a","b"].
	 */
	public String[] getColumnNames() {
		List<String> names = Lists.newArrayList();
		names.add(buildColumn);
		for (StatisticsItem each: valueItems) {
			names.add(each.getValueExpression());
		}
		return Iterables.toArray(names, String.class);
	}

	public String getBuildColumn() {
		return buildColumn;
	}

	public void setBuildColumn(String buildColumn) {
		this.buildColumn = buildColumn;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public List<StatisticsItem> getValueItems() {
		return valueItems;
	}

	public void setValueItems(List<StatisticsItem> valueItems) {
		this.valueItems = valueItems;
	}

}
