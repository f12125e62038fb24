/*
 * Holds a pie chart renderer's settings: Alias-annotated fields for size, legend, no-data message
 * and the stats and trend flags, plus the list of chart items. fromXML lets the superclass read
 * its part, then appends one PieChartItem per "item" child element. createReportPanel hands this
 * renderer to a PieChartDashboardPanel, which reads these settings and items when it builds the
 * chart.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.piechart;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * Display data as a pie chart.
 * 
 */
public class PieChartRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Default chart size is 145 by 140 when no value is supplied.
	 */
	@Alias(name="width")
	private int width = 145;

	@Alias(name="height")
	private int height = 140;

	@Alias(name="withLegend")
	private boolean withLegend = true;
	
	@Alias(name="noDataMessage")
	private String noDataMessage;

	@Alias
	private boolean calcStats = false;
	
	@Alias
	private boolean displayTrend = true;
	
	/**
	 * fromXML appends to this list without clearing it, and getItems hands out this same list to
	 * the panels.
	 */
	private List<PieChartItem> items = Lists.newArrayList();
	
	public PieChartRenderer(ReportCategory category) {
		super(category);
		setContentOnly(true);
	}

	@Override
	public String getType() {
		// Type key that identifies this renderer.
		return "PIECHART";
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new PieChartDashboardPanel(id, this, model);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		// dom4j returns a raw list here, hence the suppressed unchecked warning. Child elements
		// are read in document order, so legend rows follow that order.
		List<Element> nodes = node.elements("item");
		for (Element each: nodes) {
			// Each item gets a back-reference to this renderer.
			PieChartItem item = new PieChartItem(this);
			item.fromXML(each);
			items.add(item);
		}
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

	public List<PieChartItem> getItems() {
		return items;
	}

	public void setItems(List<PieChartItem> items) {
		this.items = items;
	}

	public boolean isCalcStats() {
		return calcStats;
	}
	
	public void setCalcStats(boolean calcStats) {
		this.calcStats = calcStats;
	}
	
	public boolean isDisplayTrend() {
		return displayTrend;
	}
	
	public void setDisplayTrend(boolean displayTrend) {
		this.displayTrend = displayTrend;
	}
}
