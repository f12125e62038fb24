/*
 * Renderer for a stats table, configured from XML. fromXML reads the base settings, then turns
 * each "row" child into a StatsRow, which in turn reads its columns. createReportPanel hands the
 * renderer to a StatsTablePanel, which reads the rows and the calcStats and displayTrend flags
 * from it.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statstable;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class StatsTableRenderer extends AbstractRenderer{

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by fromXML in document order; the panel's row list view reads this list.
	 */
	private List<StatsRow> rows = Lists.newArrayList();
	
	@Alias
	private boolean calcStats;
	
	/**
	 * Defaults to true when the XML does not set it; the panel uses it to decide whether to load
	 * the previous build.
	 */
	@Alias
	private boolean displayTrend = true;
	
	public StatsTableRenderer(ReportCategory category) {
		super(category);
		// Content-only mode is set for every stats table renderer when it is constructed.
		this.setContentOnly(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		List<Element> nodes = node.elements("row");
		for (Element each:nodes) {
			// A StatsRow tied to this renderer serves as the default object; the created row then
			// parses its own element, including its columns.
			StatsRow row = TypedObjects.createTypedObject(each, StatsRow.class, new StatsRow(this), this);
			row.fromXML(each);
			rows.add(row);
		}
	}

	@Override
	public String getType() {
		return "STATS_TABLE";
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new StatsTablePanel(id, this, model);
	}

	public List<StatsRow> getRows() {
		return rows;
	}

	public void setRows(List<StatsRow> rows) {
		this.rows = rows;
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
