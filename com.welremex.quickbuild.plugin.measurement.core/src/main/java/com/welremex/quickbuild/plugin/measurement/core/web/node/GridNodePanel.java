/*
 * Renders the detail view of one grid node, identified by its address: a link back to the node
 * overview, a menu that jumps to other nodes, an OS icon, a trait summary, an admin-only action
 * menu and a tabbed area. Built-in tabs are added in a fixed order: overview, the attribute tabs
 * if permitted, resources, running steps, and the log if permitted. Plugin-contributed tabs
 * follow, sorted by their order value. Each tab link is a bookmarkable GridPage link carrying the
 * node address and the tab id, so switching tabs reloads the page. Action menu clicks go through
 * onAction, which looks the node up again, performs the operation, audits it and redirects to the
 * active node list.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.log.NodeLog;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.plugin.measurement.core.web.ParamSpec;
import com.welremex.quickbuild.plugin.measurement.core.web.component.NodeTraitsPanel;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.OsType;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.LogPanel;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.grid.GridNodeModel;
import com.welremex.quickbuild.web.page.grid.GridPage;
import com.welremex.quickbuild.web.page.grid.NodeTabContribution;
import com.welremex.quickbuild.web.page.grid.RunningStepsPanel;
import com.welremex.quickbuild.web.page.grid.SystemAttributePanel;
import com.welremex.quickbuild.web.page.grid.UserAttributeEdit;
import com.welremex.quickbuild.web.page.grid.resource.NodeResourcesPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class GridNodePanel extends Panel implements IAjaxIndicatorAware {

	/**
	 * Tab ids are used both as tab keys and as the tab part of the GridPage parameters; the
	 * constructor's tabId is matched against them.
	 */
	public static final String SYSTEM_ATTRIBUTES = "system_attributes";
	
	public static final String USER_ATTRIBUTES = "user_attributes";
	
	public static final String RESOURCES = "resources";
	
	public static final String STEPS = "steps";
	
	public static final String LOG = "log";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * May be null or empty, in which case the main link is disabled and the node link and its menu
	 * are hidden.
	 */
	private final String nodeAddress;
	
	/**
	 * Id of the tab to select at first; when null, TabbedPanel is built without a selected tab id.
	 */
	private final String tabId;
	
	/**
	 * Extra value for the requested tab. Only the log tab reads it, as epoch milliseconds, and
	 * only when tabId names the log tab.
	 */
	private final String tabParam;
	
	/**
	 * No tab is selected and no tab parameter is given.
	 */
	public GridNodePanel(String id, String address) {
		this(id, address, null, null);
	}
	
	public GridNodePanel(String id, String address, String tabId, String tabParam) {
		super(id);
		nodeAddress = address;
		this.tabId = tabId;
		this.tabParam = tabParam;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Link to the node overview list; it stays disabled while no address is known.
		add(new BookmarkablePageLink<Void>("main", 
					GridPage.class, 
					GridPage.params4(new String[]{"active_nodes", "overview"}))
					.setEnabled(!Strings.isNullOrEmpty(nodeAddress)));

		WebMarkupContainer nodeLink = new WebMarkupContainer("nodelink");
		add(nodeLink);
		Label nodeLabel = new Label("address", nodeAddress);
		nodeLink.add(nodeLabel);
		// Hidden rather than just disabled, since without an address there is nothing to label or
		// to offer a menu for.
		nodeLink.setVisibilityAllowed(!Strings.isNullOrEmpty(nodeAddress));
		nodeLink.add(new MenuBehavior() {
			
			@Override
			protected List<MenuItem> getMenuItems() {
				// Items are built each time the menu asks for them: one per node from
				// GridMock.getNodes(), each linking to GridPage with that node's address as the
				// second parameter.
				List<MenuItem> list = Lists.newArrayList();
				List<GridNode> nodes = GridMock.getNodes();
				for (GridNode each: nodes) {
					// Copied into a final local so the anonymous MenuItem and LinkPanel can
					// capture it per iteration.
					final String address = each.getAddress();
					list.add(new MenuItem() {
						@Override
						public Component render(String componentId) {
							return new LinkPanel(componentId, address, true) {

								@Override
								protected AbstractLink createLink(String id) {
									return new BookmarkablePageLink<Void>(id, 
											GridPage.class, 
											GridPage.params4(new String[]{"active_nodes", address}));
								}
							};
						}
					});
				}
				return list;
			}
		});
		WebMarkupContainer osIcon = new WebMarkupContainer("ostype");
		add(osIcon);
		// The Optional is absent when no node matches. NodeTraits is built from the Optional
		// itself, so the OS icon is set up whether or not the node exists.
		Optional<GridNode> node = GridMock.getNode(nodeAddress);
		NodeTraits traits = NodeTraits.getFromNodeData(node);
		OsType ostype = traits.getOsType();
		// The class is the lowercased enum constant name with a prefix, so a constant named ABC
		// gives icon-os-abc.
		osIcon.add(AttributeAppender.append("class", Model.of("icon-os-" + ostype.name().toLowerCase())));
		osIcon.add(AttributeAppender.append("title", traits.getOsName()));
		
		// Wicket requires a component for every id in the markup, so a hidden container takes the
		// nodetraits id when the node is absent.
		if (node.isPresent()) {
			add(new NodeTraitsPanel("nodetraits", nodeAddress));
		} else {
			add(new WebMarkupContainer("nodetraits").setVisibilityAllowed(false));
		}
		
		// Shown only when the node lookup found nothing.
		add(new WebMarkupContainer("notfound").setVisibilityAllowed(!node.isPresent()));
		WebMarkupContainer actionLink = new WebMarkupContainer("actions");
		
		// Actions are offered only to admins, and only for nodes that exist and are not the
		// server.
		add(actionLink.setVisibilityAllowed(SecurityHelper.isAdmin() 
				&& node.isPresent() && !node.get().isServer()));
		actionLink.add(new MenuBehavior() {
			
			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> menus = Lists.newArrayList();
				// One item per Action constant, in declaration order.
				for (Action each: Action.values()) {
					MenuItem item = new NodeActionMenuItem(each);
					menus.add(item);
				}
				return menus;
			}
		});
		
		List<Tab> tabs = Lists.newArrayList();
		// The overview tab is always first and is added for every user.
		tabs.add(new Tab("overview", "Overview") {
			
			@Override
			public Panel getPanel(String id, Map<String, String> params) {
				return new NodeMeasurementPanel(id, nodeAddress);
			}
			
		});
		// Both attribute tabs depend on the current user's permission.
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
					return new UserAttributeEdit(panelId, new GridNodeModel(nodeAddress));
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
			String title;
			// The title depends on whether the address equals the server node's address; a null
			// address gets "Agent Log".
			if (nodeAddress != null && nodeAddress.equals(Grid.instance.getServerNode().getAddress())) {
				title = "Server Log";
			} else {
				title = "Agent Log";
			}
			tabs.add(new Tab(LOG, title) {
				
				@Override
				public Panel getPanel(String panelId, Map<String, String> params) {
					Date anchorDate;
					// The tab parameter is applied only when this tab is the requested one.
					// Long.parseLong throws NumberFormatException on a non-numeric value. Without
					// an anchor, NodeLog receives null.
					if (getId().equals(tabId) && tabParam != null) {
						anchorDate = new Date(Long.parseLong(tabParam));
					} else {
						anchorDate = null; 
					}
						
					return new LogPanel(panelId, new Model(new NodeLog(nodeAddress, anchorDate)), false);
				}
			});
		}
		
		// Tabs from every NodeTabContribution extension are gathered and appended after the
		// built-in ones.
		List<Tab> extendedTabs = new ArrayList<Tab>();
		List<NodeTabContribution> contributions = 
				PluginManager.instance.getExtensions(NodeTabContribution.class);
		for (NodeTabContribution each: contributions) {
			extendedTabs.addAll(each.getTabs(nodeAddress));
		}
		Collections.sort(extendedTabs, new Comparator<Tab>() {

			@Override
			public int compare(Tab o1, Tab o2) {
				// Ascending by getOrder(): for orders 5 and 2 the result is 3, so the order-2 tab
				// comes first. Collections.sort is stable, so equal orders keep contribution
				// order.
				return o1.getOrder()-o2.getOrder();
			}
		});
		tabs.addAll(extendedTabs);
		
		// Both branches build the same links; they differ only in whether a selected tab id is
		// passed.
		if (tabId != null) {
			add(new TabbedPanel("tabs", tabs, tabId) {
	
				@SuppressWarnings("unchecked")
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
					// Clicking a tab reloads GridPage with active_nodes, the address and the first
					// id of the clicked tab.
					return new BookmarkablePageLink<Void>(linkId, GridPage.class, 
							ParamSpec.of("active_nodes", nodeAddress, tabIds[0]));
				}
				
			});
		} else {
			add(new TabbedPanel("tabs", tabs) {
				
				@SuppressWarnings("unchecked")
				@Override
				protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
					return new BookmarkablePageLink<Void>(linkId, GridPage.class, 
							ParamSpec.of("active_nodes", nodeAddress, tabIds[0]));
				}
				
			});
		}
	}

	/**
	 * Menu entry for one Action: a text link that asks for confirmation before calling onAction.
	 */
	private class NodeActionMenuItem extends MenuItem {

		private static final long serialVersionUID = 1L;
		
		final Action action;
		
		NodeActionMenuItem(Action action) {
			this.action = action;
		}
		
		@Override
		public Component render(String componentId) {
			Link<?> link = new TextLink<Void>(componentId, action.getDisplayName()) {

				private static final long serialVersionUID = 1L;

				@Override
				public void onClick() {
					onAction(action);
				}
			};

			// For RESTART on node h:8811 the prompt reads "Are you sure you want to restart the
			// node [h:8811]?".
			link.add(new ConfirmBehavior("Are you sure you want to " 
					+ action.name().toLowerCase() + " the node [" + nodeAddress + "]?"));
			
			return link;
		}
	}

	/**
	 * Node operations, each with a menu label and a past-tense phrase used in the audit and
	 * session messages.
	 */
	private enum Action {
		UNAUTHORIZE("Unauthorize", "unauthroized"), RESTART("Restart", "requested to restart"), 
			STOP("Stop", "requested to stop"), TERMINATE("Terminate", "requested to terminate");

		final String displayName;
		
		final String preteriteName;
		
		Action(String displayName, String preteriteName) {
			this.displayName = displayName;
			this.preteriteName = preteriteName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public String getPreteriteName() {
			return preteriteName;
		}
	}
	
	private void onAction(Action action) {
		// The node is looked up again at click time. If it is gone since rendering, the method
		// returns with no audit, message or redirect.
		Optional<GridNode> node = GridMock.getNode(nodeAddress);
		if (!node.isPresent())
			return;
		switch (action) {
		case RESTART:
			node.get().getNodeService().restart();
			break;
		case STOP:
			node.get().getNodeService().stop();
			break;
		case UNAUTHORIZE:
			// Unauthorize deletes the node's token if the cache has it, then removes the build
			// agent by IP and port.
			Token token = CacheManager.instance.getToken(node.get().getToken());
			if (token != null) {
				TokenManager.instance.delete(token);
			}
			AgentManager.instance.removeBuildAgent(node.get().getIp(), node.get().getPort());
			break;
		case TERMINATE:
			// Terminate acts only when the cloud profile is cached. Here the token is fetched by
			// value through TokenManager rather than from the cache.
			CloudProfile profile = CacheManager.instance.getCloudProfile(node.get().getCloudProfile().getId());
			if (profile != null) {
				profile.getNodeLauncher().terminateNode(node.get().getLaunchId());
				Token terminatedToken = TokenManager.instance.getByValue(node.get().getToken());
				if (terminatedToken != null) {
					TokenManager.instance.delete(terminatedToken);
				}
			}
			break;
		}

		// The audit entry and session message follow every action that reached the switch,
		// including TERMINATE when the profile lookup returned null.
		String message = "Active node '" + node.get().getAddress() + "' was " + action.getPreteriteName();
		AuditManager.instance.audit("Grid::Nodes", message);
		getSession().info(message);
		
		// Afterwards the response goes to the active node list rather than back to this node.
		getRequestCycle().setResponsePage(GridPage.class,
				ParamSpec.of("active_nodes"));
	}

	@Override
	public String getAjaxIndicatorMarkupId() {
		return "global-ajax-indicator";
	}
}
