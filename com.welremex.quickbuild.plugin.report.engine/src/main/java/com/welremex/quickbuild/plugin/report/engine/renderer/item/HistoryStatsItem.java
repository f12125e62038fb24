/*
 * Defines a dropdown item whose popup shows history statistics for the clicked row from a named
 * report. Its value items are built while the XML is read. Each popup request assembles a
 * content-only HistoryStatsRenderer with its own data source and a filter that selects the row.
 * That filter uses the row id when the popup reads the same report as the parent renderer, and the
 * popup report's primary columns otherwise.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.historystats.HistoryStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

@SuppressWarnings("serial")
public class HistoryStatsItem extends DropDownItem{
	private static final long serialVersionUID = 1L;

	@Alias(name="report") 
	private String reportName;
	
	@Alias
	private String buildColumn;
	
	@Alias
	private String title;
	
	private List<StatisticsItem> items = Lists.newArrayList();
	
	public HistoryStatsItem(AbstractRenderer renderer) {
		// Sets a default trigger image, which setImageUrl can change later.
		super(renderer);
		setImageUrl("report/one-chart.gif");
	}

	@Override
	public String getType() {
		return "HISTORY_STATS";
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		// Value items are created after super.fromXML, so they take whatever reportName is in the
		// field at that point. Each name in valueColumns becomes an item whose title and value
		// expression are both that name, and valueItem elements follow and configure themselves
		// from their own XML.
		String[] columnNames = XMLHelper.getStringArray(node, "valueColumns");
		for (String each:columnNames) {
			StatisticsItem item = new StatisticsItem(category);
			item.setTitle(each);
			item.setValueExpression(each);
			item.setReportName(reportName);
			items.add(item);
		}
		
		List<Element> elements = (List<Element>) (List<?>) node.selectNodes("./valueItem");
		for (Element each:elements) {
			StatisticsItem item = new StatisticsItem(category);
			item.setReportName(reportName);
			item.fromXML(each);
			items.add(item);
		}
	}

	@Override
	public String getText(ItemContext context) {
		// Fixed trigger text, since this item shows no per-row value.
		return "N/A";
	}

	@Override
	public Component createDropDownContent(String id, IModel<ItemContext> contextModel) {
		ItemContext context = contextModel.getObject();
		
		String popupTitle;
		// Without a title the popup uses a fixed heading; otherwise the title is interpolated with
		// the row's expression context.
		if (Strings.isNullOrEmpty(title)) 
			popupTitle = "Statistics Info";
		else
			popupTitle = ReportHelper.interpolate(title, buildExpressionContext(context));
		
		HistoryStatsRenderer popupRenderer = new HistoryStatsRenderer(category);
		popupRenderer.setTitle(popupTitle);
		popupRenderer.setBuildColumn(buildColumn);
		popupRenderer.setValueItems(items);
		popupRenderer.setContentOnly(true);
		// Marks the nested renderer as embedded in this popup; FilterLinkItem reads isInDropDown
		// to disable its links.
		popupRenderer.setInDropDown(true);
		
		ReportDataSource rds = new ReportDataSource(category);
		rds.setFrom(reportName);
		
		popupRenderer.setDataSource(rds);

		ReportFilter filter = new ReportFilter();
		
		ReportDataSource parentrds = getRenderer().getDataSource();
		DataRow row = context.getDataRow();
		// When the popup reads the same report as the parent renderer, the row id alone identifies
		// the record.
		if (parentrds != null && Objects.equal(reportName, parentrds.getFrom())) { 
			filter.addSimpleFilter(Restrictions.idEq(row.getId()));
		} else {
			// Otherwise each primary column of the popup report is matched against the row's value
			// for the same-named column, which may be null.
			DataColumn[] primaryColumns = popupRenderer.getMeta().getPrimaryColumns();
			for (DataColumn each:primaryColumns) {
				filter.addSimpleFilter(Restrictions.eq(each.getColumnName(), row.getNullableValue(each.getColumnName())));
			}		
		}

		// The popup gets a fresh context carrying the parent's report set and this row filter.
		RendererContext rc = new RendererContext();
		rc.setReportSet(context.getReportSet());
		rc.setReportFilter(filter);
		
		return popupRenderer.createReportPanel(id, Model.of(rc));
	}
	
	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getBuildColumn() {
		return buildColumn;
	}

	public void setBuildColumn(String buildColumn) {
		this.buildColumn = buildColumn;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	public List<StatisticsItem> getItems() {
		return items;
	}

	public void setItems(List<StatisticsItem> items) {
		this.items = items;
	}
}
