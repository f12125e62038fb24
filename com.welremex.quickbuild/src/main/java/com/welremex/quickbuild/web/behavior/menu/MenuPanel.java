/*
 * Renders menu items as a list in the given order, each entry holding the component its item
 * renders under id "item". An entry gets the class "divider" when its item is a divider, and also
 * the item's own CSS class when that is not null.
 */
package com.welremex.quickbuild.web.behavior.menu;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Content of the popup of MenuBehavior.
 */
@SuppressWarnings("serial")
class MenuPanel extends Panel {

	public MenuPanel(String id, List<MenuItem> menuItems) {
		super(id);
		
		add(new ListView<MenuItem>("items", menuItems) {

			@Override
			protected void populateItem(ListItem<MenuItem> item) {
				MenuItem menuItem = item.getModelObject();
				// A divider renders an invisible container, so only the list entry itself, marked
				// with this class, is left on the page.
				if (menuItem instanceof MenuItem.DividerItem)
					item.add(AttributeAppender.append("class", "divider"));
				if (menuItem.getCssClass() != null)
					item.add(AttributeAppender.append("class", menuItem.getCssClass()));
				item.add(menuItem.render("item"));
			}
			
		});
	}

}
