/*
 * Renders the grid administration page as a tree of tabs whose selection is carried entirely in
 * positional page parameters. Position 0 is the category, 1 the item (a node address or cloud
 * profile id), 2 the item's own tab and 3 that tab's parameter. The static params4 helpers build
 * these parameters and map a node address to its category by the node's kind. On initialization
 * the page reads and URL-decodes the four positions, assembles the plugin-contributed and built-in
 * tabs, and orders them. It hands the first two positions to a TabbedPanel as the selected path
 * and forwards the last two into the selected node's panel.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.grid.cloud.CloudProfilesTabPanel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class GridPage extends MainPage {

	private PageParameters params;
	
	private static final String RESOURCES = "resources";
	
	private static final String ACTIVE_NODES = "active_nodes";
	
	private static final String INACTIVE_NODES = "inactive_nodes";
	
	private static final String USER_AGENTS = "user_agents";
	
	private static final String UNAUTHORIZED_NODES = "unauthorized_nodes";
	
	private static final String CLOUD_PROFILES = "cloud_profiles";
	
	public static PageParameters params4(String[] tabIds) {
		PageParameters params = new PageParameters();
		// Each array element becomes the indexed parameter at its own position; for example,
		// {"user_agents", "agent1", "log"} fills positions 0 to 2.
		for (int i=0; i<tabIds.length; i++)
			params.set(i, tabIds[i]);
		return params;
	}
	
	public static PageParameters params4Resources() {
		return new PageParameters().set(0, RESOURCES);
	}
	
	public static PageParameters params4(String nodeAddress) {
		GridNode node = Grid.instance.getNode(nodeAddress);
		if (node != null) {
			// Server and build agent nodes go under the active nodes category; any other node is
			// listed under user agents.
			if (node.isServer() || node.isBuildAgent())
				return params4(new String[]{ACTIVE_NODES, nodeAddress});
			else
				return params4(new String[]{USER_AGENTS, nodeAddress});
		} else {
			// An address with no node in the grid yields empty parameters, so the link opens the
			// page with nothing preselected.
			return new PageParameters();
		}
	}
	
	public static PageParameters params4(String nodeAddress, String nodeTabId) {
		GridNode node = Grid.instance.getNode(nodeAddress);
		if (node != null) {
			if (node.isServer() || node.isBuildAgent())
				return params4(new String[]{ACTIVE_NODES, nodeAddress, nodeTabId});
			else
				return params4(new String[]{USER_AGENTS, nodeAddress, nodeTabId});
		} else {
			return new PageParameters();
		}
	}

	public static PageParameters params4Profile() {
		return params4(new String[]{CLOUD_PROFILES});
	}
	
	public static PageParameters params4Profile(Long profileId, String profileTabId) {
		// profileId must not be null, because toString is called on it directly.
		return params4(new String[]{CLOUD_PROFILES, profileId.toString(), profileTabId});
	}
	
	public static PageParameters params4Profile(Long profileId) {
		return params4(new String[]{CLOUD_PROFILES, profileId.toString()});
	}
	
	public static PageParameters params4(String nodeAddress, String nodeTabId, String nodeTabParam) {
		GridNode node = Grid.instance.getNode(nodeAddress);
		if (node != null) {
			if (node.isServer() || node.isBuildAgent())
				return params4(new String[]{ACTIVE_NODES, nodeAddress, nodeTabId, nodeTabParam});
			else
				return params4(new String[]{USER_AGENTS, nodeAddress, nodeTabId, nodeTabParam});
		} else {
			return new PageParameters();
		}
	}
	
	public GridPage() {
		this(new PageParameters());
	}

	public GridPage(PageParameters params) {
		this.params = params;
	}

	/**
	 * A missing parameter arrives here as null and is returned unchanged. UTF-8 is a charset every
	 * JVM must support, so the wrapped exception cannot arise for this name.
	 */
	private String decode(String encoded) {
		if (encoded != null) {
			try {
				return URLDecoder.decode(encoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			return encoded;
		}
	}
	
	@Override
	protected boolean isAuthorized() {
		// Access requires both the base page's check and grid access for the current user.
		return super.isAuthorized() && SecurityHelper.isGridAccessAllowed(Context.getUser());
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		WebMarkupContainer toolbar = new WebMarkupContainer("toolbar");
		// The whole toolbar, including the download popup, is hidden from users who may not
		// download build agents.
		toolbar.setVisible(SecurityHelper.canDownloadBuildAgent(Context.getUser()));
		add(toolbar);
		
		WebMarkupContainer downloadContainer = new WebMarkupContainer("downloadAgent");
		downloadContainer.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				Fragment frag = new Fragment(componentId, "agentDownloadFrag", GridPage.this);
				frag.add(new WebMarkupContainer("installServiceUrl").add(new AttributeModifier("href", Bootstrap.docroot + "/Install+As+System+Service")));
				return frag;
			}
			
		});
		downloadContainer.add(new SvgIcon("icon", FontAwesomeIcon.fa_download));
		
		toolbar.add(downloadContainer);
		
		newCreateTabs();
	}
	
	void newCreateTabs() {
		String category = decode(params.get(0).toString());
		String item = decode(params.get(1).toString());
		String itemTabId = decode(params.get(2).toString());
		String itemTabParam = decode(params.get(3).toString());
		
		List<Tab> tabs = new ArrayList<>();
		
		List<GridTabContribution> contributions = PluginManager.instance.getExtensions(GridTabContribution.class);
		for (GridTabContribution each: contributions)
			tabs.addAll(each.getTabs());
		
		// The inactive count is the token count minus the build agent count, clamped at zero. For
		// example, 10 tokens and 7 agents show 3, while 5 tokens and 7 agents give -2 and show 0.
		int inactiveCount = CacheManager.instance.getTokenCount() - AgentManager.instance.getBuildAgentCount();
		if (inactiveCount < 0)
			inactiveCount = 0;
		tabs.add(new Tab(INACTIVE_NODES, "Inactive Nodes (" + inactiveCount + ")") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> panelParams) {
				return new InactiveNodesPanel(panelId, null);
			}
			
		});
		
		tabs.add(new Tab(UNAUTHORIZED_NODES, "Unauthorized Nodes (" + AgentManager.instance.getUnauthorizedAgentCount() + ")") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> panelParams) {
				return new UnauthorizedNodesPanel(panelId);
			}
			
		});
		
		List<Tab> children = new ArrayList<>();
		
		List<CloudProfile> cloudProfiles = CacheManager.instance.getCloudProfiles();
		tabs.add(new Tab(CLOUD_PROFILES, "Cloud Profiles (" + cloudProfiles.size() + ")") {

			@Override
			public Panel getPanel(String id, Map<String, String> params) {
				return new CloudProfilesTabPanel(id);
			}
			
		});
		
		children = new ArrayList<>();
		
		children.add(new Tab("Overview") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> params) {
				return new UserAgentsOverview(panelId);
			}
			
		});

		// Sorting by address fixes the order of the child tabs. The comparison is lexicographic,
		// so "agent10" comes before "agent2".
		List<GridNode> userAgents = AgentManager.instance.getUserAgents();
		
		// Sort user agents by address
		Collections.sort(userAgents, new Comparator<GridNode>() {

			@Override
			public int compare(GridNode node1, GridNode node2) {
				return node1.getAddress().compareTo(node2.getAddress());
			}
			
		});
		
		for (GridNode agent: userAgents) {
			// Each agent tab uses its address as both id and title, so the item at position 1
			// selects it. Its panel receives that id as the node address, together with the
			// decoded item tab id and parameter. A link such as {"user_agents", address, "log",
			// millis} therefore opens that agent's log at the anchored time.
			children.add(new Tab(agent.getAddress(), agent.getAddress()) {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					return new GridNodePanel(panelId, getId(), itemTabId, itemTabParam);
				}
				
			});
		}
		
		// The count in the title comes from the agent manager's own count, not from the size of
		// the list above.
		GroupingTab userAgentsTab = new GroupingTab(USER_AGENTS, "User Agents (" + AgentManager.instance.getUserAgentCount() + ")", children);
		tabs.add(userAgentsTab);		
		
		// Tabs are ordered by ascending getOrder. Collections.sort is stable, so tabs with equal
		// order keep the order in which they were added above.
		Collections.sort(tabs, new Comparator<Tab>() {

			@Override
			public int compare(Tab o1, Tab o2) {
				return o1.getOrder() - o2.getOrder();
			}
			
		});

		// Only the category and item select tabs here. Clicking a tab builds a link from its id
		// path through params4(tabIds), so navigation goes back through the same positional
		// parameters.
		add(new TabbedPanel("tabs", tabs, new String[]{category, item}) {
			
			@Override
			protected WebMarkupContainer newTabLink(String linkId, String[] tabIds) {
				return new BookmarkablePageLink<Void>(linkId, GridPage.class, GridPage.params4(tabIds));
			}
			
		});
		
	}
	
}
