/*
 * Category item that holds the optional data source for a report overview, read by fromXML from a
 * data-source child element or set directly by callers.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;

import org.dom4j.Element;

public class ReportOverviewSetting extends AbstractCategoryItem {
	private static final long serialVersionUID = 1L;

	private ReportDataSource dataSource;

	public ReportOverviewSetting(ReportCategory category) {
		super(category);
	}

	@Override
	public String getElementName() {
		return "overview";
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	@Override
	public void fromXML(Element node) throws ReportException {
		Element groupNode;
		
		// Without a data-source child the field keeps its current value, which is null for a new
		// instance; with one, a new ReportDataSource tied to this item's category replaces it.
		groupNode = (Element)node.selectSingleNode("./data-source");
		if (groupNode != null) {
			dataSource = new ReportDataSource(getCategory());
			dataSource.fromXML(groupNode);
			
		}
	}

	public ReportDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(ReportDataSource dataSource) {
		this.dataSource = dataSource;
	}

}
