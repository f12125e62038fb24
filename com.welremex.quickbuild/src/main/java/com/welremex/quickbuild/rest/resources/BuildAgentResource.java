/*
 * Reports build grid state to users allowed grid access: connected agents, tokens not in use by
 * any connected agent, unauthorized agents, and the steps running on a given node. Each endpoint
 * checks access first, then reads from AgentManager, TokenManager or BuildEngine.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.RunningStepInfo;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.UnauthorizedAgent;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/buildagents")
public class BuildAgentResource {

	@Path("/active")
	@GET
	public List<GridNode> getActiveBuildAgents() {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		List<GridNode> actives = new ArrayList<GridNode>();
		for (GridNode each : AgentManager.instance.getBuildAgents()) {
			// Each agent is copied into a new GridNode holding only the listed fields.
			// Characteristics are cleared and the token is not copied, so neither appears in the
			// response.
			GridNode node = new GridNode(each.getId(), each.getIp(), each.getPort(), each.isOverSSL());
			node.setBenchmark(each.getBenchmark());
			node.setHostName(each.getHostName());
			node.setIsServer(each.isServer());
			node.setCharacteristics(null);
			node.setLastPulse(each.getLastPulse());
			actives.add(node);
		}
		return actives;
	}
	
	@Path("/inactive")
	@GET
	public List<Token> getInactiveBuildAgents() {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		List<Token> tokens = TokenManager.instance.getAll();
		// Collects the token values held by connected agents, so the stored tokens can be split
		// into active and inactive ones.
		Set<String> activeTokens = new HashSet<>();
		for (GridNode each : AgentManager.instance.getBuildAgents())
			activeTokens.add(each.getToken());

		for (Iterator<Token> it = tokens.iterator(); it.hasNext();) {
			Token token = it.next();
			// Tokens in use are dropped from the result. The rest are returned with their value
			// set to null, so only their other fields reach the caller.
			if (activeTokens.contains(token.getValue()))
				it.remove();
			else
				token.setValue(null);
		}
		return tokens;
	}

	@Path("/unauthorized")
	@GET
	public List<UnauthorizedAgent> getUnauthorizedBuildAgents() {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		return AgentManager.instance.getUnauthorizedAgents();
	}
	
	@Path("/{nodeAddress}/running_steps")
	@GET
	public Collection<RunningStepInfo> getRunningSteps(@PathParam("nodeAddress") String nodeAddress) {
		if (!SecurityHelper.isGridAccessAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		// nodeAddress is passed unchanged to the build engine.
		return BuildEngine.instance.getRunningSteps(nodeAddress);
	}
	
}
