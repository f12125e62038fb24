/*
 * Holds the settings of the history line chart, which are the build column name, the value items
 * and the point limit, and hands itself to a new HistoryLineChartPanel for display. The settings
 * are read from XML or copied from another renderer of this type.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.historylinechart;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.reportstats.StatsDataItem;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * The renderer that generates a statistical line chart report. 
 *
 */
public class HistoryLineChartRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;
	
	private	String	buildColumn;

	private List<StatsDataItem> valueItems = new ArrayList<StatsDataItem>();

	/**
	 * Defaults to 25 points; the panel treats zero or less as no limit.
	 */
	private int maxSize = 25;
	
	public Panel createDefaultPanel(String panelId, IModel context) {
		return createReportPanel(panelId, context);
	}
	
	protected Panel createReportPanel(String panelId, IModel context) {
		return new HistoryLineChartPanel(panelId, this, context);
	}

	/**
	 * other must be a HistoryLineChartRenderer or the cast throws; its value items are appended to
	 * this list, so items already here stay and the same item objects end up in both renderers.
	 */
	public void deepCopy(AbstractRenderer other) {
		super.deepCopy(other);
		
		HistoryLineChartRenderer that = (HistoryLineChartRenderer) other;
		this.buildColumn = that.buildColumn;
		this.valueItems.addAll(that.valueItems);
		this.maxSize = that.maxSize;
	}

	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		// The current value is the fallback when the element lacks a build column setting.
		this.buildColumn = XMLHelper.getString(element, "buildColumn", buildColumn);
		
		// Each valueItem child is appended, so calling fromXML twice doubles the items.
		List<Element> elements = element.selectNodes("./valueItem");
		for (Element node : elements) {
			StatsDataItem statsItem = new StatsDataItem(this);
			statsItem.fromXML(node);
			valueItems.add(statsItem);
		}    	
		
		// The "max" setting overrides maxSize, and the current value is the fallback.
		this.maxSize = XMLHelper.getInt(element, "max", this.maxSize);
	}
	
	public String getType() {
		return "SIMPLE_CHART";
	}

	public String getBuildColumn() {
		return buildColumn;
	}

	public void setBuildColumn(String buildColumn) {
		this.buildColumn = buildColumn;
	}

	public List<StatsDataItem> getValueItems() {
		return valueItems;
	}

	public void setValueItems(List<StatsDataItem> valueItems) {
		this.valueItems = valueItems;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
