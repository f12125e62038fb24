/*
 * Draws a pie chart in a table cell, with one slice for each configured item. The chart's data
 * model loads lazily. On load it takes the report stats from the row's report panel, and for each
 * item it evaluates the item's value expression against those stats. Each slice uses the item's
 * title and a color resolved from the row context. Width, height, legend and the empty-chart
 * message are read from this column and handed to PieChartPanel. Default items are PieChartItem,
 * which the cast inside load depends on.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.pie.PieChartPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartItem;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class PieChartColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	/**
	 * The default chart size is 140 wide and 140 high.
	 */
	@Alias
	private int width = 140;
	
	@Alias
	private int height = 140;
	
	@Alias
	private boolean withLegend = true;
	
	@Alias
	private String noDataMessage;
	
	public PieChartColumn(AbstractRenderer renderer) {
		super(renderer);
		setMergeRow(true);
		setCss("chart-view");
	}

	@Override
	public String getType() {
		return "PIE_CHART";
	}

	@Override
	public Component createComponent(String id, final IModel<ItemContext> model) {
		// LoadableDetachableModel computes the list on first access and drops it on detach, so the
		// slices are rebuilt from the current stats on each render.
		IModel<List<StatsData>> chartModel = new LoadableDetachableModel<List<StatsData>>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected List<StatsData> load() {
				ItemContext context = model.getObject();
				AbstractReportPanel panel = context.getReportPanel();
				ReportStats stats = panel.getReportStats();
				
				List<StatsData> list = Lists.newArrayList();
				List<RendererItem> items = getItems();
				for (RendererItem each: items) {
					// The cast requires every item to be a PieChartItem, as createDefaultItem
					// produces; any other item type throws ClassCastException here.
					PieChartItem item = (PieChartItem) each;
					StatsData data = new StatsData();
					data.setTitle(item.getTitle());
					data.setColor(each.getColor(context));
					// The value comes from the report-wide stats, not from this row's data, while
					// the color may still depend on the row context.
					data.setValue(ReportHelper.evaluate(each.getValueExpression(), stats.getStats()));
					list.add(data);
				}
				return list;
			}
		};
		
		// The size, legend and message are read once, when the component is created, so later
		// setter calls do not change a panel that already exists.
		return new PieChartPanel(id, getWidth(), getHeight(), getNoDataMessage(), isWithLegend(), chartModel);
	}

	@Override
	protected RendererItem createDefaultItem() {
		return new PieChartItem(getRenderer());
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isWithLegend() {
		return withLegend;
	}

	public void setWithLegend(boolean withLegend) {
		this.withLegend = withLegend;
	}

	public String getNoDataMessage() {
		return noDataMessage;
	}

	public void setNoDataMessage(String noDataMessage) {
		this.noDataMessage = noDataMessage;
	}
}
