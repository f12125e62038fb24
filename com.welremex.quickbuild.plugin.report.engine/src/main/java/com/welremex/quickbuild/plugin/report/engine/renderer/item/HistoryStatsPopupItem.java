/*
 * Drop-down item whose popup renders a history line chart for the row being shown, while its cell
 * text is always "N/A". Each opening builds a fresh HistoryLineChartRenderer through
 * createRenderer. Without a report name, the row itself is passed through as a one-row report.
 * With a report name, a filter expression that matches the row's key values restricts the named
 * report's data source. The series come from valueColumns names and valueItem elements, and the
 * item's own value expression is used when there are none.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.StringType;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportRelation;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.historylinechart.HistoryLineChartRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.reportstats.StatsDataItem;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

/**
 * A item that displays data using popup history stats.
 *
 */
public class HistoryStatsPopupItem extends DropDownItem {

	private static final long serialVersionUID = 1L;

	private String 	reportName;

	private String	buildColumn;
	
	private String	title;
	
	private List<StatsDataItem> valueItems = new ArrayList<StatsDataItem>();

	/**
	 * Constructor.
	 * @param renderer The renderer which this item belongs to.
	 */
	public HistoryStatsPopupItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "HISTORY_STATS";
	}

	@Override
	public String getText(ItemContext context) {
		return "N/A";
	}
	
	@Override
	public Component createDropDownContent(String componentId,
			IModel contextModel) {
		ItemContext context = (ItemContext) contextModel.getObject();
		String popupTitle = title;
		// A non-empty title is interpolated with the row's expression context; an empty or null
		// title becomes "Statistics Info".
		if (!StringUtils.isEmpty(title)) {
			Map<String, Object> map = buildExpressionContext(context);
			popupTitle = ReportHelper.interpolate(title, map);
		} else {
			popupTitle = "Statistics Info";
		}
		
		AbstractRenderer renderer = createRenderer();
		
		// This overrides the uninterpolated title that createRenderer set.
		renderer.setTitle(popupTitle);
		
		RendererContext rc = new RendererContext();
		AbstractReportPanel reportPanel = context.getReportPanel();
		// The report panel may be absent, in which case no report set is passed on.
		if (reportPanel != null) {
			rc.setReportSet(reportPanel.getCurrentReportSet());
		}
		
		if (StringUtils.isEmpty(reportName)) {
			DataRow row = context.getDataRow();
			// The one-row report feeds the panel's chart, which reads only the first row.
			DataReport report = row.getReport().newInstance(false);
			report.addRow(row);
			rc.setPassthroughReport(report);
		} else {
			String filter = createReportFilter(context);
			ReportDataSource options = renderer.getDataSource();
			// Because the report name is non-empty here, createRenderer has already given the
			// renderer a data source to put the filter on.
			options.setFilterExpression(filter);
			rc.setLoadingOptions(options);
		}
		
		return renderer.render(componentId, new Model(rc));
	}
	
	@Override
	public AbstractRenderer getPopupRenderer() {
		// Returns null when the superclass has no popup renderer, and otherwise a newly built
		// history renderer.
		AbstractRenderer popupRenderer = super.getPopupRenderer();
		if (popupRenderer == null)
			return popupRenderer;
		return createRenderer();
	}
	
	/**
	 * Matches the named report against this renderer's report through their relation, or through
	 * the named report's primary keys on both sides when there is no relation. A long column
	 * buildId of 42 and a string column name of "core" give (buildId == 42) && (name == "core");
	 * null values add no term, and if all are null the result is empty.
	 */
	protected String createReportFilter(ItemContext context) {
		ReportCategory category = getCategory();
		ReportRelation relation = category.getMetas().getRelation(reportName, 
				getRenderer().getDataSource().getReportName());
		DataColumn[] childColumns = null;
		DataColumn[] parentColumns = null;
		if (relation == null) {
			ReportMetaData meta = category.getMeta(reportName);
			childColumns = meta.getPrimaryKeys();
			parentColumns = childColumns;
		} else {
			childColumns = relation.getChildColumns();
			parentColumns = relation.getParentColumns();
		}
		
		List<String> filters = new ArrayList<String>();
		DataRow row = context.getDataRow();
		for (int i = 0; i < childColumns.length; i++) {
			DataColumn child = childColumns[i];
			Object value = row.getValue(child.getColumnName());
			if (value != null) {
				String exp = "(" + parentColumns[i].getColumnName() + " == ";
				// Only string columns are quoted, and the value is inserted as it is.
				if (parentColumns[i].getDataType() instanceof StringType)
					exp += "\"" + value + "\"";
				else
					exp += value;
				exp += ")";
				filters.add(exp);
			}
		}
		
		return StringUtils.join(filters, " && ");		
	}

	@Override
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		// The image is fixed whatever the XML says.
		setImageUrl("report/one-chart.gif");
		this.reportName = XMLHelper.getString(element, "report");
		this.buildColumn = XMLHelper.getString(element, "buildColumn");
		this.title = XMLHelper.getString(element, "title", title);

    	String[] columnNames = XMLHelper.getStringArray(element, "valueColumns");
		// Each valueColumns name becomes an item whose title and expression are both that name;
		// valueItem elements are appended after these.
		for (String value : columnNames) {
    		StatsDataItem statsItem = new StatsDataItem(getRenderer());
    		statsItem.setTitle(value);
    		statsItem.setValueExpression(value);
    		valueItems.add(statsItem);
    	}
		
		List<Element> elements = (List<Element>) (List<?>) element.selectNodes("./valueItem");
		for (Element node : elements) {
			StatsDataItem statsItem = new StatsDataItem(getRenderer());
			statsItem.fromXML(node);
			valueItems.add(statsItem);
		}    
	}
	
	protected AbstractRenderer createRenderer() {
		HistoryLineChartRenderer renderer = new HistoryLineChartRenderer();
		
		renderer.setCategory(getCategory());
		renderer.setTitle(title);
		renderer.setBuildColumn(buildColumn);
		
		if ((valueItems != null) && (valueItems.size() > 0)) {
			// The list is handed over, not copied, so the item and the renderer share it.
			renderer.setValueItems(valueItems);
		} else {
			StatsDataItem statsItem = new StatsDataItem(renderer);
			statsItem.setTitle(getValueExpression());
			statsItem.setValueExpression(getValueExpression());
			// A fixed-size list holding a single series for the item's own value expression.
			renderer.setValueItems(Arrays.asList(statsItem));
		}

		if (!StringUtils.isEmpty(reportName)) {
			ReportDataSource dataSource = new ReportDataSource();
			dataSource.setReportName(reportName);
			dataSource.setReturnIfFound(true);
			renderer.setDataSource(dataSource);
		}

		return renderer;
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
}
