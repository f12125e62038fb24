/*
 * Renders a CompositeColumn as one span that carries the composite's CSS class. Inside the span, a
 * ListView builds each child column's component and appends that child's CSS class to its list
 * item.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CompositeColumnPanel extends Panel {
	
	private static final long serialVersionUID = 1L;

	public CompositeColumnPanel(String id, final CompositeColumn column, final IModel<ItemContext> model) {
		super(id, model);
		WebMarkupContainer span = new WebMarkupContainer("span");
		add(span);
		span.add(new AttributeAppender("class", Model.of(column.getCss()), " "));
		// Every child is given the outer row model rather than the list item's model, so all
		// children render the same table row.
		ListView<TableColumn> items = new ListView<TableColumn>("items", column.getColumns()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<TableColumn> item) {
				// This local hides the constructor's column parameter; here it is the child
				// column, not the composite.
				TableColumn column = item.getModelObject();
				item.add(column.createComponent("item", model).setRenderBodyOnly(true));
				item.add(new AttributeAppender("class", Model.of(column.getCss()), " "));
			}
		};
		span.add(items.setRenderBodyOnly(true));
	}
}
