/*
 * Renderer that shows one value, read from an "item" child element into a TableColumn and drawn
 * through QuickInfoPanel. fromXML reads the item after the base settings. toXML adds nothing to
 * the base element, so the item is not written out.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.quickinfo;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;
import org.hibernate.validator.InvalidValue;

public class QuickInfoRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the XML has no "item" element.
	 */
	private TableColumn column;

	@Override
	protected Panel createReportPanel(String id, IModel contextModel) {
		return new QuickInfoPanel(id, this, contextModel);
	}

	@Override
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		
		Element itemElement = (Element) element.selectSingleNode("./item"); 
		if (itemElement != null) {
			// The column is bound to this renderer before reading its settings.
			column = new TableColumn(this);
			column.fromXML(itemElement);
		}
	}

	@Override
	public Element toXML() throws ReportException {
		Element element = super.toXML();
		return element;
	}

	public String getType() {
		return "DEFAULT";
	}

	@Override
	public InvalidValue[] getInvalidValues() {
		// Returns null rather than an empty array, so callers must treat null as no errors.
		return null;
	}

	public TableColumn getColumn() {
		return column;
	}

	public void setColumn(TableColumn column) {
		this.column = column;
	}

	@Override
	public String getElementName() {
		return "quickinfo";
	}
}
