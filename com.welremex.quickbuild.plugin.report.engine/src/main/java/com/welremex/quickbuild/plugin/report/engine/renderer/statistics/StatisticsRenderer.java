package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.StatisticsReportTab;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * Renders the statistics tab of a category: a line chart of one statistics item over the builds
 * of a configuration, optionally compared with other items, configurations or a past period. The
 * items are the "item" elements of the renderer XML; an item without a report name reads the
 * renderer's data source.
 */
public class StatisticsRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * In simple mode (gadgets) only the chart is shown, without header, controls and details.
	 */
	@Alias
	private boolean simpleMode = false;

	private List<StatisticsItem> items = Lists.newArrayList();

	public StatisticsRenderer(ReportCategory category) {
		super(category);
		setMode(RendererMode.STATISTICS);
		// Its panel brings its own header (report set, export, delete), so it is not wrapped in
		// the default panel.
		setContentOnly(true);
	}

	/**
	 * Hook for subclasses to load their settings; called by them, not by this class.
	 */
	protected void onInitialize() {
	}

	@Override
	public String getType() {
		return "STATISTICS";
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		if (isSimpleMode())
			return new SimpleStatisticsPanel(id, this, model);
		else
			return new StatisticsPanel(id, this, model);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);

		ReportDataSource rds = getDataSource();
		List<Element> elements = (List<Element>) (List<?>) node.selectNodes("./item");
		for (Element each: elements) {
			StatisticsItem item = new StatisticsItem(category);
			if (rds != null)
				item.setReportName(rds.getFrom());
			item.fromXML(each);
			if (Strings.isNullOrEmpty(item.getReportName()) && rds != null)
				item.setReportName(rds.getFrom());
			items.add(item);
		}
	}

	public List<StatisticsItem> getItems() {
		return items;
	}

	public void setItems(List<StatisticsItem> items) {
		this.items = items;
	}

	public void addItem(StatisticsItem item) {
		items.add(item);
	}

	/**
	 * The statistics tabs this renderer adds to the category's group: one per item, each charting
	 * that item.
	 */
	public List<Tab> getContributeTabs() {
		List<Tab> tabs = Lists.newArrayList();
		for (StatisticsItem each: items)
			tabs.add(new StatisticsReportTab(this, each));
		return tabs;
	}

	public boolean hasItem(StatisticsItem item) {
		return items.contains(item);
	}

	public boolean isSimpleMode() {
		return simpleMode;
	}

	public void setSimpleMode(boolean simpleMode) {
		this.simpleMode = simpleMode;
	}

}
