/*
 * Shows the current user's agent as tabs of system and user attributes, or a not-active notice
 * when the user has no agent. The agent is looked up through a detachable model, and getAgent
 * reads that model's object. Both the notice and the tab panel set their visibility from it in
 * onConfigure. The tab list itself is built once in the constructor, so it holds tabs only if an
 * agent existed at that moment.
 */
package com.welremex.quickbuild.web.page.my;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.grid.GridNodeModel;
import com.welremex.quickbuild.web.page.grid.SystemAttributePanel;
import com.welremex.quickbuild.web.page.grid.UserAttributeEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class MyAgentPanel extends Panel {

	public MyAgentPanel(String panelId) {
		super(panelId);
		// Loading the agent per request keeps the panel from holding a GridNode between requests,
		// because the model drops its value on detach.
		setDefaultModel(new LoadableDetachableModel<GridNode>() {

			@Override
			protected GridNode load() {
				return AgentManager.instance.getUserAgent(Context.getUser());
			}
			
		});
		
		add(new WebMarkupContainer("agentNotActive") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(getAgent() == null);
			}
			
		});
		
		List<Tab> tabs = new ArrayList<>();
		if (getAgent() != null) {
			tabs.add(new Tab("System Attributes") {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					// The attribute panel's model is built from the agent address current when
					// this tab's panel is requested, not from the address at construction.
					return new SystemAttributePanel(panelId, new GridNodeModel(getAgent().getAddress()));
				}
				
			});
			
			tabs.add(new Tab("User Attributes") {

				@Override
				public Panel getPanel(String panelId, Map<String, String> panelParams) {
					return new UserAttributeEdit(panelId, new GridNodeModel(getAgent().getAddress()));
				}
				
			});
		}
		add(new TabbedPanel("tabs", tabs) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getAgent() != null);
			}
			
		});
	}
	
	private GridNode getAgent() {
		return (GridNode) getDefaultModelObject();
	}

}
