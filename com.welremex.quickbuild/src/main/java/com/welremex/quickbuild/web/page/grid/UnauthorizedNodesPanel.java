/*
 * A detachable model copies the agent manager's unauthorized agents and sorts them by address;
 * both the list and the empty-state marker read it. The per-row link and authorize-all both call
 * authorize. It saves a new token carrying the agent's ip, port, SSL flag and host name with a
 * random UUID value, removes the agent from the unauthorized set, records an audit entry and
 * queues a session message. Both kinds of link are shown only to users who can manage the build
 * grid.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.UnauthorizedAgent;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Lists build agents that connected without a token. Users who can manage the build grid may 
 * authorize them, which gives each a new token.
 */
@SuppressWarnings("serial")
public class UnauthorizedNodesPanel extends Panel {

	public UnauthorizedNodesPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final LoadableDetachableModel<List<UnauthorizedAgent>> agentsModel = new LoadableDetachableModel<List<UnauthorizedAgent>>() {

			@Override
			protected List<UnauthorizedAgent> load() {
				// Copied into a new list so sorting leaves the manager's collection untouched.
				List<UnauthorizedAgent> agents = new ArrayList<>(AgentManager.instance.getUnauthorizedAgents());
				Collections.sort(agents, new Comparator<UnauthorizedAgent>() {

					@Override
					public int compare(UnauthorizedAgent agent1, UnauthorizedAgent agent2) {
						return agent1.getAddress().compareTo(agent2.getAddress());
					}
					
				});
				return agents;
			}
			
		};
		
		add(new Link<Void>("authorizeAll") {

			@Override
			public void onClick() {
				// Reads the current agents at click time rather than the rendered list, so agents
				// that appeared after rendering are authorized too.
				for (UnauthorizedAgent agent: AgentManager.instance.getUnauthorizedAgents())
					authorize(agent);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.canManageBuildGrid() && !agentsModel.getObject().isEmpty());
			}
			
		});
		
		add(new ListView<UnauthorizedAgent>("agents", agentsModel) {

			@Override
			protected void populateItem(ListItem<UnauthorizedAgent> item) {
				final UnauthorizedAgent agent = item.getModelObject();
				item.add(new Label("address", agent.getAddress()));
				item.add(new Label("hostName", agent.getHostName()));
				item.add(new Label("lastPulse", agent.getLastPulse() != null?DateUtils.formatDateTime(agent.getLastPulse()):""));
				// Only the address is captured; at click time the agent is looked up again, and
				// nothing happens if it is no longer unauthorized.
				final String address = agent.getAddress();
				item.add(new Link<Void>("authorize") {

					@Override
					public void onClick() {
						UnauthorizedAgent agent = AgentManager.instance.getUnauthorizedAgent(address);
						if (agent != null)
							authorize(agent);
					}
					
				}.setVisible(SecurityHelper.canManageBuildGrid()));
			}
			
		});
		
		add(new WebMarkupContainer("noNodes") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(agentsModel.getObject().isEmpty());
			}
			
		});
	}
	
	/**
	 * The token is saved before the agent is removed from the unauthorized set, so if saving
	 * throws, the agent stays listed. Removal uses ip and port, while the messages show the
	 * address.
	 */
	private void authorize(UnauthorizedAgent agent) {
		Token token = new Token();
		token.setIp(agent.getIp());
		token.setPort(agent.getPort());
		token.setOverSSL(agent.isOverSSL());
		token.setHostName(agent.getHostName());
		token.setValue(UUID.randomUUID().toString());
		TokenManager.instance.save(token);
		AgentManager.instance.removeUnauthorizedAgent(agent.getIp(), agent.getPort());
		AuditManager.instance.audit("Grid::Nodes", "Node " + agent.getAddress() + " was authorized.");
		getSession().info("Node " + agent.getAddress() + " is authorized and will connect at its next heartbeat.");
	}
	
}
