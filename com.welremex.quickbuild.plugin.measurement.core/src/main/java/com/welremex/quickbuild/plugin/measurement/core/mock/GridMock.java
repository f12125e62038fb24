/*
 * Replaces the real grid with a generated one for tests. enable() sets a static flag and stores
 * the real server node plus 49 fake agents in a static map keyed by address. It also caches one
 * NodeTraits per address and then fills ResourceMock. While the flag is set, the lookup methods
 * return this generated data; otherwise they delegate to Grid, AgentManager and the node's own
 * characteristics. enable() must therefore run before any lookup is meant to see mock nodes.
 */
package com.welremex.quickbuild.plugin.measurement.core.mock;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.util.OsType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Mocking grid environment for testing.
 */
public class GridMock {

	private static boolean enabled = false;
	
	private static Map<String, GridNode> nodes = Maps.newLinkedHashMap();
	
	private static GridNode serverNode;
	
	private static Map<String, NodeTraits> traitsCache = Maps.newHashMap();
	
	private static final String[] HOSTS = {
		"agent1.example",
		"agent2.example",
		"agent3.example",
		"agent4.example",
		"agent5.example",
		"agent6.example",
		"agent7.example",
		"agent8.example",
		"agent9.example",
		"agent10.example"};

	public static void enable() {
		GridMock.enabled = true;

		serverNode = Grid.instance.getServerNode();
		addNode(serverNode);

		NodeTraits traits = new NodeTraits();
		traits.update();
		traitsCache.put(serverNode.getAddress(), traits);
		
		Random rand = new Random();
		
		int port = 5080;
		// i runs from 1 to 49, giving ports 5081 to 5129. Host names cycle through HOSTS by i%10,
		// so i=1 takes the second entry and i=10 wraps to the first.
		for (int i=1; i<50; i++) {
			GridNode copied = new GridNode(UUID.randomUUID(), 
					serverNode.getIp(), 
					port + i, 
                    (i%3) == 0);
			copied.setHostName(HOSTS[i%HOSTS.length]);
			copied.setBenchmark(Math.abs(rand.nextInt(9999)));
			copied.setIsServer(false);
			
			addNode(copied);
			
			NodeTraits nodeTraits = new NodeTraits();
			nodeTraits.update();
			
			int k = Math.abs(rand.nextInt());
			// Takes the random value modulo the number of OsType constants to pick each fake
			// node's OS.
			if (k >= OsType.values().length) k = k % OsType.values().length;
			nodeTraits.setOsType(OsType.values()[k]);
			
			traitsCache.put(copied.getAddress(), nodeTraits);
		}
		
		ResourceMock.init();
	}

	public static void addNode(GridNode node) {
		nodes.put(node.getAddress(), node);
	}
	
	public static Optional<GridNode> getNode(String nodeAddress) {
		if (enabled) {
			return Optional.fromNullable(nodes.get(nodeAddress));
		} else {
			GridNode node = Grid.instance.getNode(nodeAddress);
			if (node == null) {
				return Optional.absent();
			} else {
				return Optional.of(node);
			}
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Builds a new sorted, unmodifiable list on every call; the server node is included in both
	 * modes.
	 */
	public static List<GridNode> getNodes() {
		List<GridNode> result;
		if (enabled) {
			result = Lists.newArrayList(nodes.values());
		} else {
			result = Lists.newArrayList();
			result.add(Grid.instance.getServerNode());
			result.addAll(AgentManager.instance.getBuildAgents());
		}
		Collections.sort(result);
		return Collections.unmodifiableList(result);
	}
	
	/**
	 * In mock mode an address that enable() never cached yields null. Outside mock mode, traits
	 * are read from the node's extra characteristics under NodeTraits.KEY.
	 */
	public static NodeTraits getTraits(GridNode node) {
        if (enabled) {
            return traitsCache.get(node.getAddress());
        } else {
            return (NodeTraits) node.getCharacteristics().getExtraCharacteristics().get(NodeTraits.KEY);
        }
    }
}
