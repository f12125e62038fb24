/*
 * Lays out a composite item's children in one list view, each child creating its own component
 * from the same row model.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Shows the child items of a composite item for one row, in order.
 */
public class CompositeItemPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public CompositeItemPanel(String id, CompositeItem item, final IModel<ItemContext> model) {
		super(id, model);
		
		// With reused items the list keeps its child components across re-renders instead of
		// rebuilding them.
		add(new ListView<RendererItem>("items", item.getItems()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<RendererItem> listItem) {
				RendererItem each = listItem.getModelObject();
				listItem.add(each.createComponent("item", model));
				// The list item adds no markup of its own, and a child whose canRender is false is
				// hidden, not removed.
				listItem.setRenderBodyOnly(true);
				listItem.setVisible(each.canRender());
			}
			
		}.setReuseItems(true));
	}

}
