/*
 * Builds the tabbed view of one cloud profile on the grid page. The tabs are Overview, system and
 * user attributes (only when the current user may see node attributes), and active and inactive
 * launched nodes. Each tab creates its content in getPanel. Tab links are bookmarkable GridPage
 * links carrying the profile id and tab id, so choosing a tab starts a new page request that
 * arrives here with tabId set.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.grid.GridPage;
import com.welremex.quickbuild.web.page.grid.InactiveNodesPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class CloudProfilePanel extends Panel {

	/**
	 * These ids name the tabs and are what newTabLink puts into the grid page parameters.
	 */
	public static final String OVERVIEW = "overview";
	
	public static final String SYSTEM_ATTRIBUTES = "system_attributes";
	
	public static final String USER_ATTRIBUTES = "user_attributes";
	
	public static final String ACTIVE_LAUNCHED_NODES = "active_launched_nodes"; 
	
	public static final String INACTIVE_LAUNCHED_NODES = "inactive_launched_nodes"; 
	
	public CloudProfilePanel(String panelId, CloudProfile cloudProfile) {
		// With a null tab id, the constructor below builds the TabbedPanel without an initial tab,
		// leaving the choice to TabbedPanel.
		this(panelId, cloudProfile, null, null);
	}
	
	public CloudProfilePanel(String panelId, final CloudProfile cloudProfile, String tabId, String tabParam) {
		super(panelId);
		
		List<Tab> tabs = new ArrayList<Tab>();
			
		tabs.add(new Tab(OVERVIEW, "Overview") {
			
			@Override
			public Panel getPanel(String id, Map<String, String> panelParams) {
				// Only the id is passed, so the overview reloads the profile itself instead of
				// using this instance.
				return new CloudProfileOverview(id, cloudProfile.getId());
			}
			
		});
		
		if (SecurityHelper.isNodeAttributesAllowed(Context.getUser())) {
			tabs.add(new Tab(SYSTEM_ATTRIBUTES, "System Attributes") {
				
				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					// Attributes come from the profile instance given to this panel. When there is
					// no test info or no node characteristics, null is passed to
					// TestAttributesPanel.
					if (cloudProfile.getTestInfo() != null && cloudProfile.getTestInfo().getNodeCharacteristics() != null) 
						return new TestAttributesPanel(panelId, cloudProfile.getTestInfo().getNodeCharacteristics().getSystemAttributes());
					else
						return new TestAttributesPanel(panelId, null);
				}
				
			});
			
			tabs.add(new Tab(USER_ATTRIBUTES, "User Attributes") {
				
				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					if (cloudProfile.getTestInfo() != null && cloudProfile.getTestInfo().getNodeCharacteristics() != null)
						return new TestAttributesPanel(panelId, cloudProfile.getTestInfo().getNodeCharacteristics().getUserAttributes());
					else
						return new TestAttributesPanel(panelId, null);
				}
				
			});
			
		} 
		
		tabs.add(new Tab(ACTIVE_LAUNCHED_NODES, "Active Launched Nodes") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> panelParams) {
				ActiveNodesPanel activeNodesPanel = new ActiveNodesPanel(panelId, cloudProfile.getId());
				activeNodesPanel.add(new AttributeModifier("class", "mt8p"));
				return activeNodesPanel;
			}
			
		});
		
		tabs.add(new Tab(INACTIVE_LAUNCHED_NODES, "Inactive Launched Nodes") {
			
			@Override
			public Panel getPanel(String panelId, Map<String, String> panelParams) {
				InactiveNodesPanel inactiveNodesPanel = new InactiveNodesPanel(panelId, cloudProfile.getId());
				inactiveNodesPanel.add(new AttributeModifier("class", "mt8p"));
				return inactiveNodesPanel;
			}
			
		});
		
		// The two branches differ only in whether the requested tab id is passed as the initially
		// selected tab.
		if (tabId != null) {
			add(new TabbedPanel("tabs", tabs, tabId) {
	
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] activeTabs) {
					// Only the first entry of activeTabs goes into the link parameters.
					return new BookmarkablePageLink<Void>(linkId, GridPage.class, 
							GridPage.params4Profile(cloudProfile.getId(), activeTabs[0]));
				}
				
			});			
		} else {
			add(new TabbedPanel("tabs", tabs) {
	
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] activeTabs) {
					return new BookmarkablePageLink<Void>(linkId, GridPage.class, 
							GridPage.params4Profile(cloudProfile.getId(), activeTabs[0]));
				}
				
			});			
		}
	}

}
