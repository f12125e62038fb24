/*
 * Groups several table columns into one cell. fromXML first reads the shared column settings, then
 * builds one child column for each nested "column" element and appends it in document order.
 * createComponent passes this column and the row model to CompositeColumnPanel, which renders the
 * children one after another.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class CompositeColumn extends TableColumn {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Child columns in render order. getColumns returns this same list, so changes made through it
	 * change what is rendered.
	 */
	List<TableColumn> columns = Lists.newArrayList();

	public CompositeColumn(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "COMPOSITE";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		Panel panel = new CompositeColumnPanel(id, this, model);
		// With render-body-only on, the panel's own tag is left out and only the children's markup
		// reaches the cell.
		return panel.setRenderBodyOnly(true);
	}

    @Override
    public void fromXML(Element node) {
        super.fromXML(node);

        List<Element> nodes = node.elements("column");
		for (Element each: nodes) {
			// TypedObjects picks the concrete column class for the element. Each child then parses
			// its own attributes before it is appended, so children keep their XML order.
			TableColumn column = TypedObjects.createTypedObject(each, TableColumn.class, new TableColumn(getRenderer()), getRenderer());
			column.fromXML(each);
			addColumn(column);
		}
    }

	public List<TableColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TableColumn> columns) {
		this.columns = columns;
	}
	
	public void addColumn(TableColumn column) {
		this.columns.add(column);
	}
}
