/*
 * Adapts a TableColumn to Wicket's data-table column contract. The title becomes the header model
 * and orderBy becomes the sort property. Each cell's component comes from the wrapped column's
 * createComponent for the row model, and the column's CSS becomes the cell class. Headers render
 * the title unescaped and show a tooltip when one is set.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class GridColumn extends AbstractColumn<ItemContext> {

	private static final long serialVersionUID = 1L;
	
	final TableColumn column;
	
	public GridColumn(TableColumn column) {
		// AbstractColumn treats a null sort property as not sortable, so a column without orderBy
		// gets a plain header.
		super(Model.of(column.getTitle()), column.getOrderBy());
		this.column = column;
	}

	@Override
	public void populateItem(Item<ICellPopulator<ItemContext>> cellItem,
			String componentId, IModel<ItemContext> rowModel) {
		Component c = column.createComponent(componentId, rowModel).setRenderBodyOnly(true);
		cellItem.add(c);
	}

	@Override
	public Component getHeader(String componentId) {
		// Escaping is turned off, so any markup in the title is written into the header as HTML.
		Component label = new Label(componentId, getDisplayModel())
				.setEscapeModelStrings(false);
		if (!Strings.isNullOrEmpty(column.getTooltip())) {
			// The tooltip goes into the title attribute, and the extra "th-help" class marks
			// headers that carry help text.
			label.add(new AttributeAppender("title", Model.of(column.getTooltip()), ";"));
			label.add(new AttributeAppender("class", Model.of("th-help"), " "));			
		}
		return label;
	}

	@Override
	public String getCssClass() {
		return column.getCss();		
	}

	public TableColumn getTableColumn() {
		return column;
	}
}
