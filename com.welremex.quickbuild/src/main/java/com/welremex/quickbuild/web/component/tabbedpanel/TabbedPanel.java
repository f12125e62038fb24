/*
 * Shows a row of tabs, with a nested row under each grouping tab, and puts the selected tab's
 * content in a single "panel" slot. The selection is a path of tab ids, kept through getState and
 * setState. selectTab resolves a path, swaps the panel and stores a normalised path, and each tab
 * link calls it on click. The list views read the state on every render to mark the selected tab
 * and sub-tab.
 */
package com.welremex.quickbuild.web.component.tabbedpanel;

import com.welremex.quickbuild.web.component.StatefulPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.EmptyPanel;

@SuppressWarnings("serial")
public class TabbedPanel extends StatefulPanel<String[]> {
	/**
	 * Every content panel uses this id, so addOrReplace swaps out the previous tab's panel.
	 */
	private static final String PANEL_ID = "panel";
	
	private List<Tab> tabs;

	private String[] tabIds;
	
	/**
	 * Passed only at initialisation; later link clicks select with null params.
	 */
	private Map<String, String> panelParams;
	
	public TabbedPanel(String panelId, List<Tab> tabs, String[] tabIds,
			Map<String, String> panelParams) {
		super(panelId);
		this.tabs = tabs;
		this.tabIds = tabIds;
		this.panelParams = panelParams;
	}
	
	public TabbedPanel(String panelId, List<Tab> tabs) {
		this(panelId, tabs, (String[]) null);
	}
	
	public TabbedPanel(String panelId, List<Tab> tabs, String tabId) {
		this(panelId, tabs, tabId != null ? new String[]{tabId} : null);
	}
	
	public TabbedPanel(String panelId, List<Tab> tabs, String[] tabIds) {
		this(panelId, tabs, tabIds, null);
	}
	
	protected WebMarkupContainer newTabLink(String linkId, final String[] tabIds) {
		return new Link<Void>(linkId) {

			@Override
			public void onClick() {
				selectTab(tabIds, null);
			}
			
		};
	}
	
	/**
	 * Returns false, leaving panel and state untouched, when tabIds is empty or no top-level tab
	 * matches tabIds[0]. Example: {"g","x"} where group g has no child x shows g's first child and
	 * stores {"g", firstChildId}.
	 */
	public boolean selectTab(String[] tabIds, Map<String, String> panelParams) {
		for (Tab tab: tabs) {
			if (tabIds.length > 0 && tab.getId().equals(tabIds[0])) {
				if (tab instanceof GroupingTab) {
					GroupingTab groupingTab = (GroupingTab) tab;
					if (tabIds.length != 1) {
						boolean found = false;
						// tab ids may contain sub tab id
						for (Tab childTab: groupingTab.getChildren()) {
							if (childTab.getId().equals(tabIds[1])) {
								// Only an exact child match receives the params, and the caller's
								// array is stored as given.
								addOrReplace(childTab.getPanel(PANEL_ID, panelParams));
								setState(tabIds);
								found = true;
								break;
							}
						}
						
						if (!found) {
							addOrReplace(tab.getPanel(PANEL_ID, null));															
							setState(groupingTab.getChildren().isEmpty() ? new String[]{tab.getId()}
									: new String[]{tab.getId(), groupingTab.getChildren().get(0).getId()});
						}
					} else {
						// A bare group id still stores a two-element path naming the first child,
						// matching the panel GroupingTab returns; a group with no children stores its id alone.
						addOrReplace(tab.getPanel(PANEL_ID, null));
						setState(groupingTab.getChildren().isEmpty() ? new String[]{tab.getId()}
								: new String[]{tab.getId(), groupingTab.getChildren().get(0).getId()});
					}
				} else {
					// Params reach a plain tab only when it is addressed by its bare id; a longer
					// path drops them and stores just the id.
					if (tabIds.length == 1) {
						addOrReplace(tab.getPanel(PANEL_ID, panelParams));						
					} else {
						addOrReplace(tab.getPanel(PANEL_ID, null));
					}
					setState(new String[]{tab.getId()});
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new ListView<Tab>("tabs", tabs) {

			@Override
			protected void populateItem(ListItem<Tab> tabItem) {
				final Tab tab = tabItem.getModelObject();			
				WebMarkupContainer tabComponent = new WebMarkupContainer("tab");
				tabItem.add(tabComponent);

				// Only the first path element decides which top-level tab is marked selected.
				if (getState().length > 0 && getState()[0].equals(tab.getId())) {
					if (tab instanceof GroupingTab) {
						tabComponent.add(new AttributeModifier("class", "selected grouping tab"));
					} else {
						tabComponent.add(new AttributeModifier("class", "selected tab"));
					}
				} else {
					if (tab instanceof GroupingTab) {
						tabComponent.add(new AttributeModifier("class", "grouping tab"));
					} else {
						tabComponent.add(new AttributeModifier("class", "tab"));
					}
				}
				
				// A top-level link selects by bare id, so a group opens on its first child.
				WebMarkupContainer link = newTabLink("link", new String[]{tab.getId()});
				link.add(new Label("label", tab.getTitleModel()));
				tabComponent.add(link);

				List<Tab> childTabs;
				if (tab instanceof GroupingTab) {
					GroupingTab groupingTab = (GroupingTab) tab;
					childTabs = groupingTab.getChildren();
				} else { 
					childTabs = new ArrayList<Tab>();
				}
				
				WebMarkupContainer children = new WebMarkupContainer("children");
				children.setVisible(!childTabs.isEmpty());
				// The last top-level tab gets "last" only when it has no children; otherwise its
				// last child carries it.
				final boolean isLast = (tabItem.getIndex() == getList().size()-1);

				if (childTabs.isEmpty() && isLast) 
					tabComponent.add(AttributeAppender.append("class", "last"));
				
				tabItem.add(children);
				
				children.add(new ListView<Tab>("tabs", childTabs) {

					@Override
					protected void populateItem(ListItem<Tab> item) {
						final Tab childTab = item.getModelObject();
						if (getState().length > 0 && getState()[0].equals(tab.getId())) {
							// A one-element path under a group with children shows the first
							// child, so that child is marked selected.
							if ((getState().length > 1 && childTab.getId().equals(getState()[1])) 
									|| (getState().length == 1 && item.getIndex()==0))
								item.add(new AttributeModifier("class", "selected tab"));
							else
								item.add(new AttributeModifier("class", "tab"));
						} else {
							item.add(new AttributeModifier("class", "tab"));							
						}
						
						// Child links carry the full two-part path, so selectTab picks this exact
						// child.
						WebMarkupContainer link = newTabLink("link", new String[]{tab.getId(), childTab.getId()});
						Label name = new Label("label", childTab.getTitleModel());
						link.add(name);
						item.add(link);

						if (isLast && item.getIndex()==this.getList().size()-1)
							item.add(AttributeAppender.append("class", "last"));
					}

				});
			}
			
		});
		
		if (!tabs.isEmpty()) {
			boolean selected = false;
			
			// Constructor ids take precedence; a stored path is reselected without params.
			if (tabIds != null) {
				selected = selectTab(tabIds, panelParams);
			} else if (getState() != null) {
				selected = selectTab(getState(), null); 
			}
			// Unmatched ids fall back to the first tab, storing its bare id.
			if (!selected) {
				add(tabs.get(0).getPanel(PANEL_ID, null));
				setState(new String[]{tabs.get(0).getId()});
			}
		} else {
			add(new EmptyPanel(PANEL_ID));
		}
	}	
}
