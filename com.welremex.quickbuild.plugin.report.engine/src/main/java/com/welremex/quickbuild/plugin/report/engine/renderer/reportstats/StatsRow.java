/*
 * A row of TableColumn objects that reads itself from XML and writes itself back. fromXML turns
 * each child element into a column through TypedObjectFactory, offering a plain TableColumn bound
 * to the renderer as the default, and appends it. toXML writes the columns under a new "row"
 * element in list order. The renderer is handed to every column and supplies the row's category.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StatsRow extends ArrayList<TableColumn> implements XMLSerializable {

	private static final long serialVersionUID = 1L;

	private AbstractRenderer renderer;
	
	public StatsRow(AbstractRenderer renderer) {
		this.renderer = renderer;
	}
	
	protected TableColumn createDefaultColumn() {
		return new TableColumn(renderer);
	}
	
	public void fromXML(Element element) throws ReportException {
		for (Object obj : element.elements()) {
			Element elm = (Element) obj;
			// The factory receives a default TableColumn for this renderer along with the element;
			// the returned column then reads its own settings.
			TableColumn se = TypedObjectFactory.createTypedObject(elm, TableColumn.class, createDefaultColumn(), renderer);
			se.fromXML(elm);
			// Columns are appended, so calling fromXML twice duplicates them.
			add(se);
		}
	}

	public Element toXML() throws ReportException {
		// Always named "row", whatever the element name was when reading.
		Element elm = DocumentHelper.createElement("row");
		
		for (Iterator<TableColumn> it=iterator(); it.hasNext(); ) {
			TableColumn column = it.next();
			elm.add(column.toXML());
		}		
		
		return elm;
	}

	public AbstractRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(AbstractRenderer renderer) {
		this.renderer = renderer;
	}

	public ReportCategory getCategory() {
		// Needs a renderer set, since the category is taken from it.
		return renderer.getCategory();
	}
}
