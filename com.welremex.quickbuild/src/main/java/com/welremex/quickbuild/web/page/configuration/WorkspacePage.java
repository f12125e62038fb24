/*
 * Shows the current configuration's workspace as a set of tabs, one per grid node. The local node
 * always comes first, followed by the build agents sorted by address. Each tab builds its
 * WorkspacePanel for that node only when the tabbed panel asks for it. An optional node address,
 * stored lowercased, picks the tab shown first. Viewing the page requires the workspace-access
 * permission.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class WorkspacePage extends ConfigurationPage {

	/**
	 * This is the lowercased address of the tab to preselect, or null to use the tabbed panel's
	 * default tab.
	 */
	private String nodeAddress;
	
	public WorkspacePage(PageParameters params) {
		// The second indexed parameter is optional. When it is absent, its string value is null,
		// so the default tab is used.
		this(params.get(0).toLong(), params.get(1).toString());
	}
	
	public WorkspacePage(Long configurationId) {
		this(configurationId, null);
	}
	
	public WorkspacePage(Long configurationId, String nodeAddress) {
		super(configurationId);
		if (nodeAddress != null)
			this.nodeAddress = nodeAddress.toLowerCase();
		else
			this.nodeAddress = null;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		List<Tab> tabs = new ArrayList<Tab>();
		List<GridNode> nodes = new ArrayList<GridNode>();
		// The local node is added before sorting and is not part of the sort, so it always stays
		// in the first tab.
		nodes.add(Grid.instance.getLocalNode());
		List<GridNode> agents = AgentManager.instance.getBuildAgents();
		// This sorts the agent list in place by plain String comparison, which is case-sensitive
		// and lexicographic. For example, "agent10" sorts before "agent2".
		Collections.sort(agents, new Comparator<GridNode>() {

			@Override
			public int compare(GridNode node1, GridNode node2) {
				return node1.getAddress().compareTo(node2.getAddress());
			}
			
		});
		nodes.addAll(agents);
		
		// Because `each` is final, each anonymous tab keeps its own node. The panel is created
		// only when getPanel is called.
		for (final GridNode each: nodes) {
			tabs.add(new Tab(each.getAddress()) {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					return new WorkspacePanel(panelId, each);
				}
				
			});
		}
		
		// A non-null address is passed on so the matching tab opens first.
		if (nodeAddress != null)
			add(new TabbedPanel("tabs", tabs, nodeAddress));
		else
			add(new TabbedPanel("tabs", tabs));
	}

	@Override
	protected boolean isAuthorized() {
		return SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_WORKSPACE.name());
	}

}
