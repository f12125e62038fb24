/*
 * Renderer for pie charts that holds the chart size (145 by 140 unless set), a legend flag and the
 * list of StatsDataItem slices read from "item" elements. Both the default panel and the report
 * panel are a PieChartPanel built from these settings. fromXML has no "merged" flag, so it always
 * appends items after the base settings are read.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class PieChartRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passed as the chart width to PieChartModulePanel.
	 */
	@Alias(name="width")
	private int width = 145;
	
	@Alias(name="height")
	private int height = 140;
	
	@Alias(name="withLegend")
	private boolean withLegend = true;
	
	private List<StatsDataItem> items = new ArrayList<>();
	
	@Override
	public Panel createDefaultPanel(String id, IModel model) {
		// The default panel is the same pie chart as the report panel.
		return createReportPanel(id, model);
	}
	
	@Override
	protected Panel createReportPanel(String id, IModel model) {
		return new PieChartPanel(id, this, model);
	}

	@Override
	public void deepCopy(AbstractRenderer target) {
		super.deepCopy(target);
		// Copies the target's settings into this instance.
		PieChartRenderer pie = (PieChartRenderer) target;
		width = pie.width;
		height = pie.height;
		withLegend = pie.withLegend;
		// The target's items are appended as the same objects and keep pointing at their own
		// renderer.
		items.addAll(pie.items);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);

		List<Element> itemElements = element.selectNodes("./item");
		for (Element itemElement: itemElements) {
			// Each item is owned by this renderer.
			StatsDataItem item = new StatsDataItem(this);
			item.fromXML(itemElement);
			items.add(item);
		}
	}

	public String getType() {
	    return "PIECHART";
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

	public List<StatsDataItem> getItems() {
		return items;
	}

	public void setItems(List<StatsDataItem> items) {
		this.items = items;
	}

}
