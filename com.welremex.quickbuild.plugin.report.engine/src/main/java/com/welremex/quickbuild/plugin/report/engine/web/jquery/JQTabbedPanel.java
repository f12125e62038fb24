/*
 * Builds two parallel ListViews over the same tab list, one of links and one of content panels,
 * which pair up by index through the id that contentId makes from the container's markup id. Each
 * item's visibility follows its tab, and firstVisibleIndex decides which link gets the selected
 * class and which panel is not hidden. renderHead's script then works purely on that markup, so
 * the ids and classes written here must match what it selects.
 */
package com.welremex.quickbuild.plugin.report.engine.web.jquery;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.PackageResourceReference;

/**
 * Tabbed panel that renders the content of every visible tab at once and switches between them in
 * the browser, without a server round trip. The first visible tab is selected initially.
 */
public class JQTabbedPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final WebMarkupContainer container;

	public JQTabbedPanel(String id, List<ITab> tabs) {
		super(id);

		container = new WebMarkupContainer("tabs");
		// contentId and the script's selector both read the container's markup id, so the id has
		// to be rendered.
		container.setOutputMarkupId(true);
		add(container);

		container.add(new ListView<ITab>("tab", tabs) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<ITab> item) {
				ITab tab = item.getModelObject();
				item.setVisible(tab.isVisible());
				WebMarkupContainer link = new WebMarkupContainer("link");
				// For a container id "tabs1" and index 2 the href is "#tabs1-tab-2", the same id
				// panel item 2 gets; the click script uses this href as a jQuery selector.
				link.add(new AttributeModifier("href", Model.of("#" + contentId(item.getIndex()))));
				link.add(new Label("title", tab.getTitle()));
				item.add(link);
				// The whole list is scanned, so if tab 0 is hidden and tab 1 visible, item 1 is
				// selected; with no visible tab the result is -1, which matches no index.
				if (item.getIndex() == firstVisibleIndex(getList()))
					item.add(new AttributeModifier("class", Model.of("ui-tabs-selected")));
			}
			
		});

		container.add(new ListView<ITab>("panels", tabs) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<ITab> item) {
				ITab tab = item.getModelObject();
				item.setVisible(tab.isVisible());
				item.add(new AttributeModifier("id", Model.of(contentId(item.getIndex()))));
				// Every panel except the first visible one starts hidden; with no visible tab all
				// of them do.
				if (item.getIndex() != firstVisibleIndex(getList()))
					item.add(new AttributeModifier("style", Model.of("display: none;")));
				// The tab's panel must use the id "content".
				Component content = tab.getPanel("content");
				item.add(content);
			}
			
		});
	}

	private String contentId(int index) {
		return container.getMarkupId() + "-tab-" + index;
	}

	private static int firstVisibleIndex(List<? extends ITab> tabs) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).isVisible())
				return i;
		}
		// -1 means no tab is visible.
		return -1;
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		response.renderCSSReference(new PackageResourceReference(JQTabbedPanel.class, "jqTabs.css"));
		String selector = "#" + container.getMarkupId();
		// The selectors expect links as ul > li > a and panels as div.ui-tabs-panel directly under
		// the container; returning false stops the browser from following the anchor.
		response.renderOnDomReadyJavaScript(
				"$('" + selector + " > ul > li > a').click(function() {"
				+ "$('" + selector + " > ul > li').removeClass('ui-tabs-selected');"
				+ "$(this).parent().addClass('ui-tabs-selected');"
				+ "$('" + selector + " > div.ui-tabs-panel').hide();"
				+ "$($(this).attr('href')).show();"
				+ "return false;});");
	}

}
