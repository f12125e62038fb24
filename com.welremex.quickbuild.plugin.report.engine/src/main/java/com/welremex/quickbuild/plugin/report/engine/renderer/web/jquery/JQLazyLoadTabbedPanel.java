/*
 * Renders a row of tab links from a list of ITab, plus one "content" slot, both inside an
 * Ajax-updatable container. Only the selected tab's panel is built. Clicking a tab stores its
 * index in selectedTabIndex, swaps in that tab's panel and re-renders only the content slot, while
 * a client-side script moves the "ui-tabs-selected" class to the clicked item at once. The same
 * index drives each tab item's class attribute on a full render, so the server and the browser
 * agree on the highlighted tab.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.CSSPackageResource;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

/**
 * Tabbed panel that loads the content of a tab via ajax when the tab is
 * clicked.
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JQLazyLoadTabbedPanel extends Panel {
	/**
	 * UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The container holding the tab navigator and the tab content.
	 */
	private final WebMarkupContainer container;

	// Index into the tab list. Each item's class model reads it at render time, and TabLink clicks
	// and the setter write it.
	private int selectedTabIndex;

	/**
	 * Constructs a tabbed panel with the tabs of the given model.
	 * 
	 * 
	 * @param id
	 *            the component's id
	 * @param tabModel
	 *            model of a List of ITab
	 */
	public JQLazyLoadTabbedPanel(String id, IModel tabModel) {
		super(id, tabModel);

		add(CSSPackageResource.getHeaderContribution(JQTabbedPanel.class,
		"jqTabs.css"));

		container = new WebMarkupContainer("tabs");
		container.setOutputMarkupId(true);
		add(container);

		add(new Label("script").setVisible(false));

		// The navigator reads the same list as tabModel, through the panel's default model.
		container.add(createNavigator((List<ITab>) getDefaultModelObject()));

		List<ITab> tabs = (List<ITab>) tabModel.getObject();
		// With no tabs, an empty placeholder fills the content slot so the markup still resolves,
		// and the whole container is hidden.
		if (tabs == null || tabs.size() == 0) {
			container.add(new WebMarkupContainer("content"));
			container.setVisible(false);
		} else {
			// An index past the end falls back to the first tab and resets selectedTabIndex, so
			// the highlight matches the shown panel.
			if (selectedTabIndex < tabs.size())
				container.add(tabs.get(selectedTabIndex).getPanel("content"));
			else{
				selectedTabIndex=0;
				container.add(tabs.get(0).getPanel("content"));
			}
		}
	}

	public JQLazyLoadTabbedPanel(String id, List<ITab> tabs) {
		super(id);

		add(CSSPackageResource.getHeaderContribution(JQTabbedPanel.class,
				"jqTabs.css"));

		container = new WebMarkupContainer("tabs");
		container.setOutputMarkupId(true);
		add(container);

		add(new Label("script").setVisible(false));

		container.add(createNavigator(tabs));

		// Unlike the model constructor, an empty list leaves the container visible. Otherwise the
		// first tab is shown.
		if (tabs.size() == 0) {
			container.add(new WebMarkupContainer("content"));
		} else {
			container.add(tabs.get(0).getPanel("content"));
		}
	}

	private ListView createNavigator(List<ITab> tabs) {
		ListView navigator = new ListView("tab", tabs) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem item) {
				ITab tab = (ITab) item.getModelObject();
				// The item index is captured as a final so that the class model and the link each
				// compare against their own position.
				final int index = item.getIndex();
				item.setOutputMarkupId(true);
				// add link on tab
				item.add(new TabLink("link", tab, index));
				// add behavior to change tab's look on selection
				item.add(new AttributeModifier("class", true,
						new AbstractReadOnlyModel() {
							private static final long serialVersionUID = 1L;

							@Override
							public Object getObject() {
								// This is evaluated on every render. Only the item whose index
								// equals selectedTabIndex gets the selected class; the others get
								// an empty class value.
								if (selectedTabIndex == index) {
									return "ui-tabs-selected";
								}
								return "";
							}
						}));
			}
		};
		navigator.setOutputMarkupId(true);
		return navigator;
	}

	/**
	 * This class is responsible for handling user's clicks on tabs.
	 */
	private class TabLink extends AjaxLink {
		private static final long serialVersionUID = 1L;
		private ITab tab;
		private final int tabIndex;

		/**
		 * @see AjaxLink#AjaxLink(String)
		 */
		public TabLink(String id, ITab tab, int tabIndex) {
			super(id);
			this.tab = tab;
			this.tabIndex = tabIndex;
			add(new Label("title", tab.getTitle()));

		}

		@Override
		public void onClick(final AjaxRequestTarget target) {
			// Builds a fresh panel from the tab on each click. Only the content slot is
			// re-rendered, so the navigator's classes are changed by the decorator script rather
			// than by the server.
			selectedTabIndex = tabIndex;
			container.addOrReplace(tab.getPanel("content"));
			if (target != null) {
				target.addComponent(container.get("content"));
			}
		}

		@Override
		protected IAjaxCallDecorator getAjaxCallDecorator() {
			// Prepends jQuery that clears the selected class from every li under the container's
			// ul, then adds it to this link's parent list item. That item has a markup id because
			// populateItem turned it on.
			StringBuilder script = new StringBuilder();
			script
					.append("$('#")
					.append(container.getMarkupId())
					.append(
							" > ul > li').removeClass('ui-tabs-selected'); $('#")
					.append(getParent().getMarkupId()).append(
							"').addClass('ui-tabs-selected');");
			return new JQueryLinkDecorator(script.toString());
		}
	}

	public int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	public void setSelectedTabIndex(int selectedTabIndex) {
		this.selectedTabIndex = selectedTabIndex;
	}
}
