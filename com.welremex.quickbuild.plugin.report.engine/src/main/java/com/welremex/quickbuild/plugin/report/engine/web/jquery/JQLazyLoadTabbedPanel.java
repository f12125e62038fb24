/*
 * Renders a list of ITab entries as a navigator list plus one "content" slot, and builds a tab's
 * panel only when that tab is shown. onInitialize builds the navigator and the first panel from
 * selectedTabIndex. After that, a TabLink click or selectTab replaces the container's "content"
 * child and repaints it over Ajax. selectedTabIndex is shared by the navigator's class model and
 * by the choice of content.
 */
package com.welremex.quickbuild.plugin.report.engine.web.jquery;

import com.google.common.base.Objects;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.util.WildcardListModel;
import org.apache.wicket.request.resource.PackageResourceReference;

/**
 * Tabbed panel that creates the content of a tab only when it is selected.
 * 
 */
public class JQLazyLoadTabbedPanel extends Panel implements
		IAjaxIndicatorAware {
	private static final long serialVersionUID = 1L;
	private final WebMarkupContainer container;

	/**
	 * Index into the tab list, 0 by default; onInitialize resets it to 0 when it is past the end
	 * of the list.
	 */
	private int selectedTabIndex;

	/**
	 * Construct.
	 * 
	 * @param id
	 *            See Component constructor
	 * @param tabModel
	 *            Model of the tabs for this panel
	 */
	public JQLazyLoadTabbedPanel(final String id,
			final IModel<List<ITab>> tabModel) {
		super(id, tabModel);

		container = new WebMarkupContainer("tabs");
		// TabLink's client script reaches the list items through this container's markup id.
		container.setOutputMarkupId(true);

		add(container);
	}

	/**
	 * Returns the panel that currently fills the content slot; before onInitialize the container
	 * has no such child.
	 */
	public Component getActivePanel() {
		return container.get("content");
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);

		// The stylesheet is looked up relative to JQTabbedPanel's package, so both panels use the
		// same file.
		response.renderCSSReference(new PackageResourceReference(
				JQTabbedPanel.class, "jqTabs.css"));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public JQLazyLoadTabbedPanel(final String id, final List<ITab> tabs) {
		// Wraps the list in a WildcardListModel; the raw cast lets it fit the IModel<List<ITab>>
		// constructor.
		this(id, (IModel) new WildcardListModel<ITab>(tabs));
	}

	protected void onInitialize() {
		super.onInitialize();

		List<ITab> tabs = getTabs();
		// The navigator is added before the empty check, so it exists whatever the number of tabs.
		container.add(createNavigator(tabs));
		
		// With no tabs, an empty placeholder takes the "content" id and the whole container is
		// hidden.
		if (tabs == null || tabs.size() == 0) {
			container.add(new WebMarkupContainer("content"));
			container.setVisible(false);
		} else {
			// Example: with 3 tabs and selectedTabIndex set to 5 beforehand, the else branch
			// resets it to 0 and shows the first tab.
			if (selectedTabIndex < tabs.size()) {
				ITab tab = tabs.get(selectedTabIndex);
				Panel activePanel = (Panel) tab.getPanel("content");
				container.add(activePanel);
			} else {
				selectedTabIndex = 0;
				ITab tab = tabs.get(0);
				container.add(tab.getPanel("content"));
			}
		}
	}

	private ListView<ITab> createNavigator(final List<ITab> tabs) {
		final ListView<ITab> navigator = new ListView<ITab>("tab", tabs) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(final ListItem<ITab> item) {
				final ITab tab = item.getModelObject();
				final int index = item.getIndex();
				item.setOutputMarkupId(true);

				item.add(new TabLink("link", tab, index));

				final String title = tab.getTitle().getObject();
				// Builds a class for each tab from its title, so "Build Trends" becomes
				// "tab-build-trends".
				final String css = "tab-" + title.replace(" ", "-").toLowerCase();
				
				// The model is read on every render, so only the item whose index equals
				// selectedTabIndex gets "ui-tabs-selected"; the title class is then appended after
				// it.
				item.add(new AttributeModifier("class",
						new AbstractReadOnlyModel<String>() {
							private static final long serialVersionUID = 1L;

							public String getObject() {
								if (selectedTabIndex == index)
									return "ui-tabs-selected";
								return "";
							}
						}));
				item.add(AttributeAppender.append("class",
						new AbstractReadOnlyModel<String>() {
							private static final long serialVersionUID = 1L;

							public String getObject() {
								return css;
							}
						}));
			}
		};
		navigator.setOutputMarkupId(true);
		return navigator;
	}

	@SuppressWarnings("unchecked")
	private List<ITab> getTabs() {
		return (List<ITab>) getDefaultModelObject();
	}

	private class TabLink extends AjaxLink<Void> {
		private final int tabIndex;
		private ITab tab;
		private static final long serialVersionUID = 1L;

		public TabLink(final String id, final ITab tab, final int tabIndex) {
			super(id);
			this.tab = tab;
			this.tabIndex = tabIndex;

			Label label = new Label("title", tab.getTitle());
			add(label);
		}

		/**
		 * Replaces and repaints only the content slot; the selected class on the list items is
		 * moved on the client by the decorator script, not by rendering the navigator again.
		 */
		public void onClick(final AjaxRequestTarget target) {
			selectedTabIndex = this.tabIndex;
			container.addOrReplace(tab.getPanel("content"));
			target.add(container.get("content")); 
		}

		protected IAjaxCallDecorator getAjaxCallDecorator() {
			// Before the Ajax call, removes "ui-tabs-selected" from every li directly under the
			// container's ul and adds it to this link's parent ListItem, whose markup id is output
			// for this purpose.
			String script = "$('#"
					+ container.getMarkupId()
					+ " > ul > li').removeClass('ui-tabs-selected'); "
					+ "$('#" + getParent().getMarkupId()
					+ "').addClass('ui-tabs-selected');";

			return new JQueryLinkDecorator(script);
		}
	}

	/**
	 * @return The currently selected tab index
	 */
	public int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	/**
	 * @param index
	 *            The index of the tab that should be selected
	 * @return this for chaining
	 */
	public JQLazyLoadTabbedPanel setSelectedTabIndex(final int index) {
		// Only stores the index; the content slot changes only in onInitialize, on a tab click or
		// in selectTab.
		selectedTabIndex = index;

		return this;
	}

	protected String getCssClass() {
		return "";
	}

	public void setActiveTab(String tabName) {
		List<ITab> tabs = getTabs();
		for (int i = 0; i < tabs.size(); i++) {
			// Objects.equal lets a null name match a null title; the first match wins, and if
			// nothing matches, selectedTabIndex keeps its value.
			if (Objects.equal(tabName, tabs.get(i).getTitle().getObject())) {
				selectedTabIndex = i;
				break;
			}
		}
	}

	public void selectTab(AjaxRequestTarget target, String tabName) {
		setActiveTab(tabName);
		// If the name matched no tab, the previously selected tab is loaded again.
		ITab tab = getTabs().get(selectedTabIndex);
		container.addOrReplace(tab.getPanel("content"));
		target.add(container.get("content")); 
	}
	
	public String getAjaxIndicatorMarkupId() {
		// Names the page element shown as the busy indicator while this panel's Ajax calls run.
		return "global-ajax-indicator";
	}
}
