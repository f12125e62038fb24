package com.welremex.quickbuild.web.component.tabbedpage;

import org.apache.wicket.Page;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * The usual rendering of a tab: a link to the main page of the tab, showing the title.
 */
@SuppressWarnings("serial")
public class DefaultTabItem extends Panel {

	public DefaultTabItem(String id, Tab tab) {
		super(id);
		
		Link<?> link = newLink("link", tab.getMainPageClass());
		link.add(new Label("title", tab.getTitleModel()));
		add(link);
	}

	/**
	 * Creates the link to the page of the tab. Override to pass page parameters.
	 */
	protected Link<?> newLink(String linkId, Class<? extends Page> pageClass) {
		return new BookmarkablePageLink<Void>(linkId, pageClass);
	}
	
}
