/*
 * Adapts a TableColumn to a Wicket data table column. The header is a fixed model of the column
 * title, the sort property goes to AbstractColumn, and each cell and its CSS class come from the
 * wrapped column.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Table column used by DataGrid panel.
 * 
 *
 */
public class GridColumn extends AbstractColumn {
	
	private static final long serialVersionUID = 1L;
	
	private final TableColumn column;
	
	/**
	 * Constructor using the column title as header label. 
	 * @param column Column to display
	 */
	public GridColumn(TableColumn column) {
		// The title is read once here, so later changes to the column title do not reach the
		// header.
		super(new Model(column.getTitle()), column.getSortProperty());
		this.column = column;
	}

	/* (non-Javadoc)
	 * @see org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn#populateItem(org.apache.wicket.markup.repeater.Item, java.lang.String, org.apache.wicket.model.IModel)
	 */
	@SuppressWarnings("rawtypes")
	public void populateItem(Item cellItem, String componentId, IModel rowModel) {
		// Render-body-only drops the component's own tag, so only its body is written inside the
		// cell.
		cellItem.add(column.createComponent(componentId, rowModel).setRenderBodyOnly(true));
	}
	
	public String getCssClass() {
		return column.getCss();
	}
	
	public TableColumn getTableColumn() {
		return column;
	}
}
