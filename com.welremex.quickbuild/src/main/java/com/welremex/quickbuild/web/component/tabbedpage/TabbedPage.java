package com.welremex.quickbuild.web.component.tabbedpage;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * A row of tabs, each leading to other pages. The tab standing for the current page is marked
 * with the CSS class "active".
 */
@SuppressWarnings("serial")
public class TabbedPage extends Panel {

	public TabbedPage(String id, List<Tab> tabs) {
		super(id);
		
		add(new ListView<Tab>("tabs", tabs) {

			@Override
			protected void populateItem(final ListItem<Tab> item) {
				item.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						return item.getModelObject().isSelected(getPage()) ? "active" : "";
					}
					
				}));
				renderTabItem(item, "tab", item.getModelObject());
			}
			
		});
	}

	/**
	 * Adds the component showing the tab to the item.
	 * 
	 * @param componentId
	 * 			id the added component must use
	 */
	protected void renderTabItem(ListItem<Tab> item, String componentId, Tab tab) {
		item.add(new DefaultTabItem(componentId, tab));
	}
	
}
