/*
 * Builds the tabbed detail view of one grid node, which is identified only by its address. Each
 * tab creates its panel on demand with its own new GridNodeModel, so the panel looks the node up
 * again by address when it loads. The attribute and log tabs depend on the current user's
 * permissions, while the resources and running steps tabs are always present. Tab links point back
 * to GridPage through params4(nodeAddress, tabId), so each tab switch is a bookmarkable URL that
 * rebuilds this panel with the chosen tab id.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.log.NodeLog;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.LogPanel;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.grid.resource.NodeResourcesPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class GridNodePanel extends Panel {
	/**
	 * Opens with no preselected tab and no tab parameter.
	 */
	public GridNodePanel(String id, String nodeAddress) {
		this(id, nodeAddress, null, null);
	}
	
	public static final String SYSTEM_ATTRIBUTES = "system_attributes";
	
	public static final String USER_ATTRIBUTES = "user_attributes";
	
	public static final String RESOURCES = "resources";
	
	public static final String STEPS = "steps";
	
	public static final String LOG = "log";
	
	public GridNodePanel(String id, final String nodeAddress, final String tabId, final String tabParam) {
		super(id);

		List<Tab> tabs = new ArrayList<>();
			
		// Both attribute tabs share one permission check; inside the user tab, edit rights choose
		// between an editable panel and a read-only one.
		if (SecurityHelper.isNodeAttributesAllowed(Context.getUser())) {
			tabs.add(new Tab(SYSTEM_ATTRIBUTES, "System Attributes") {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					return new SystemAttributePanel(panelId, new GridNodeModel(nodeAddress));
				}
				
			});
			
			tabs.add(new Tab(USER_ATTRIBUTES, "User Attributes") {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					if (SecurityHelper.canEditNodeAttributes())
						return new UserAttributeEdit(panelId, new GridNodeModel(nodeAddress));
					else
						return new UserAttributePanel(panelId, new GridNodeModel(nodeAddress));
				}
				
			});
		}
		
		tabs.add(new Tab(RESOURCES, "Resources") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> params) {
				return new NodeResourcesPanel(panelId, new GridNodeModel(nodeAddress));
			}
			
		});
		
		tabs.add(new Tab(STEPS, "Running Steps") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> params) {
				return new RunningStepsPanel(panelId, new GridNodeModel(nodeAddress));
			}
			
		});
		
		if (SecurityHelper.isSystemLogAllowed()) {
			String tabTitle;
			// The title depends only on whether this address equals the server node's address; any
			// other node is labelled as an agent.
			if (nodeAddress.equals(Grid.instance.getServerNode().getAddress()))
				tabTitle = "Server Log";
			else
				tabTitle = "Agent Log";
			tabs.add(new Tab(LOG, tabTitle) {

				@Override
				public Panel getPanel(String panelId, Map<String, String> params) {
					Date anchorDate;
					// tabParam is read as epoch milliseconds only when the log tab is the
					// requested one. For example, tabId "log" with "60000" anchors the log one
					// minute after the epoch, and a non-numeric value makes Long.parseLong throw
					// NumberFormatException.
					if (getId().equals(tabId) && tabParam!=null)
						anchorDate = new Date(Long.parseLong(tabParam));
					else
						anchorDate = null;
					return new LogPanel(panelId, (IModel) new Model<NodeLog>(new NodeLog(nodeAddress, anchorDate)), false);
				}
				
			});
		}
			
		// A given tabId is passed as a one-element selected path; without it, the TabbedPanel
		// chooses its own default.
		if (tabId != null) {
			add(new TabbedPanel("tabs", tabs, new String[]{tabId}) {
				
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
					return new BookmarkablePageLink<Void>(linkId, GridPage.class, GridPage.params4(nodeAddress, tabIds[0]));
				}
				
			});
		} else {
			add(new TabbedPanel("tabs", tabs) {
				
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
					return new BookmarkablePageLink<Void>(linkId, GridPage.class, GridPage.params4(nodeAddress, tabIds[0]));
				}
				
			});
		}
	}
}
