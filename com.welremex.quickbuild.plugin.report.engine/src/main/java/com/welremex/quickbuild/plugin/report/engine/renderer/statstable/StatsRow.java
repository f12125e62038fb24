/*
 * One row of a stats table, read from a "row" XML element. The row keeps the renderer it belongs
 * to, takes its category from that renderer, and builds one TableColumn for each nested "column"
 * element. StatsTablePanel later walks these columns to lay out the row's cells and appends the
 * row's css to its class attribute.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statstable;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.List;

import org.dom4j.Element;

public class StatsRow extends AbstractCategoryItem {
	
	private static final long serialVersionUID = 1L;
	
	private List<TableColumn> columns = Lists.newArrayList();
	
	@Alias
	private String css;
	
	/**
	 * Set once in the constructor; new columns receive it and it supplies the row's category.
	 */
	private final AbstractRenderer renderer; 
	
	public StatsRow(AbstractRenderer renderer) {
		super(renderer.getCategory());
		this.renderer = renderer;
	}

	/**
	 * Fallback object handed to TypedObjects when a column is created; subclasses can override
	 * this to change the default column type.
	 */
	protected TableColumn createDefaultColumn(){
		return new TableColumn(renderer);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);

		List<Element> nodes = node.elements("column");
		for (Element each:nodes) {
			// Each column is resolved through TypedObjects from its element, then reads its own
			// settings from the same element; columns are appended to the current list in document
			// order.
			TableColumn column = TypedObjects.createTypedObject(each, TableColumn.class, createDefaultColumn(), renderer);
			column.fromXML(each);
			columns.add(column);
		}
	}
	
	@Override
	public String getType() {
		return "DEFAULT";
	}

	@Override
	public String getElementName() {
		return "row";
	}

	public List<TableColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TableColumn> columns) {
		this.columns = columns;
	}

	public AbstractRenderer getRenderer() {
		return renderer;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

}
