/*
 * Holds one titled view over a data source, read from a "view-option" XML element. fromXML takes
 * the title and, only when a "data-source" child exists, loads that child into the option's data
 * source.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.multiview;

import com.welremex.quickbuild.plugin.report.engine.datareport.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import org.dom4j.Element;

public class MultiViewOption extends AbstractTypedXMLObject {

	private static final long serialVersionUID = 1L;
	
	private ReportDataSource dataSource;
	
	private String title;

	@Override
	public String getElementName() {
		return "view-option";
	}

	public String getType() {
		return "DEFAULT";
	}

	@Override
	public void fromXML(Element element) throws ReportException {
		title = XMLHelper.getString(element, "title");
		
		Element dataSourceElement = (Element) element.selectSingleNode("./data-source");
		// Without a "data-source" child the data source stays as it was, which for a freshly
		// created option is null.
		if (dataSourceElement != null) {
			// An existing data source, for example one given through setDataSource, is reused, so
			// the XML is applied on top of it instead of replacing it.
			if (dataSource == null)
				dataSource = new ReportDataSource();
			dataSource.fromXML(dataSourceElement);
		}
	}

	public ReportDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(ReportDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
