/*
 * Contributes a Resources tab and an Active Nodes tab to the grid page; each tab builds its panel
 * only when getPanel is called and ignores the params map.
 */
package com.welremex.quickbuild.plugin.measurement.core.contribution;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.plugin.measurement.core.web.node.ActiveNodesPanel;
import com.welremex.quickbuild.plugin.measurement.core.web.resource.GridResourcesTabPanel;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.page.grid.GridTabContribution;

import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;

public class MeasurementTab implements GridTabContribution {
	
	private static final long serialVersionUID = 1L;

	@Override
	public List<Tab> getTabs() {
		ImmutableList.Builder<Tab> builder = ImmutableList.builder();
		
		builder.add(new Tab("resources", "Resources") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> params) {
				return new GridResourcesTabPanel(panelId);
			}
			
		});
		
		// The label is fixed when getTabs runs as the build agent count plus one, so with 3 agents
		// it reads "Active Nodes (4)" until the tabs are fetched again.
		builder.add(new Tab("active_nodes", 
				"Active Nodes (" + (AgentManager.instance.getBuildAgentCount()+1) + ")") {

			@Override
			public Panel getPanel(String panelId, Map<String, String> params) {
				return new ActiveNodesPanel(panelId);
			}
			
		});
		
		return builder.build();
	}

}
