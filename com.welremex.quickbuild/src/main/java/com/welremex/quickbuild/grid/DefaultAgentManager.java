/*
 * Keeps the server's in-memory registry of connected agents in three collections: authorized build
 * agents matched by ip and port, agents seen but not yet authorized, and one agent per user keyed
 * by user id. Heartbeat calls create or refresh entries and stamp their last pulse, and stop or
 * remove calls drop them. removeTimedoutAgents then purges entries whose pulse is too old, raises
 * offline alerts and deletes tokens of terminated cloud nodes. Each collection has its own
 * read-write lock, and methods returning lists hand back copies of the list while sharing the node
 * objects.
 */
package com.welremex.quickbuild.grid;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.HibernateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance, so every caller shares the three collections below and must go through
 * their locks.
 */
@Singleton
public class DefaultAgentManager implements AgentManager {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultAgentManager.class);
	
	@Inject
	private UserManager userManager;
	
	@Inject
	private CacheManager cacheManager;
	
	/**
	 * Entries are looked up by ip plus port; the node id is compared separately to tell a
	 * restarted agent from a new one.
	 */
	private List<GridNode> buildAgents = new ArrayList<>();
	
	private ReadWriteLock buildAgentsLock = new ReentrantReadWriteLock();
	
	/**
	 * Matched by ip plus port, like build agents, but never carries a node id.
	 */
	private List<UnauthorizedAgent> unauthorizedBuildAgents = new ArrayList<>();
	
	private ReadWriteLock unauthorizedBuildAgentsLock = new ReentrantReadWriteLock();
	
	/**
	 * One agent per user id; registering a different node for the same user replaces the old
	 * entry.
	 */
	private Map<Long, GridNode> userAgents = new HashMap<>();
	
	private ReadWriteLock userAgentsLock = new ReentrantReadWriteLock();
	
	@Override
	public int getBuildAgentCount() {
		buildAgentsLock.readLock().lock();
		try {
			return buildAgents.size();
		} finally {
			buildAgentsLock.readLock().unlock();
		}
	}
	
	@Override
	public void removeTimedoutAgents(int timeout) {
		// Timeout is in seconds. For example, a timeout of 60 gives a threshold 60000 ms before
		// now, so an agent last heard 61 seconds ago is removed and one heard 59 seconds ago
		// stays.
		Date threshholdTime = new Date(System.currentTimeMillis() - timeout * 1000);

		// Launch ids of build agents that survive the purge; the cloud cleanup at the end skips
		// tokens whose launch is still heard from.
		Set<String> activeLaunches = new HashSet<>();
		// Addresses are collected under the lock and alerted only after it is released, so
		// AlertManager runs without the build agent write lock held.
		List<String> alertAgents = new ArrayList<>();
		buildAgentsLock.writeLock().lock();
		try {
			Iterator<GridNode> it = buildAgents.iterator();
			while (it.hasNext()) {
				GridNode agent = it.next();
				if (agent.getLastPulse().before(threshholdTime)) {
					logger.info("Active build agent '{}' timed out, removing...", agent.getAddress());
					
					// An offline alert is raised only if a token exists for that ip and port and
					// has its offline alert flag set.
					Token token = cacheManager.getToken(agent.getIp(), agent.getPort());
					if (token != null && token.isOfflineAlert())
						alertAgents.add(agent.getAddress());

					it.remove();
				} else if (agent.getLaunchId() != null) {
					activeLaunches.add(agent.getLaunchId());
				}
			}
		} finally {
			buildAgentsLock.writeLock().unlock();
		}
		
		for (String each: alertAgents) {
			Alert alert = new Alert();
			alert.setAlertMessage("Build agent '" + each + "' is removed from active list as server "
					+ "has not hear from it for '" + timeout + "' seconds.");
			alert.setPriority(Alert.AlertPriority.MEDIUM);
			alert.setSubject("Build agent offline");
			alert.setTrigger(Grid.instance.getLocalNode().getAddress());
			AlertManager.instance.alert(alert);
		}

		unauthorizedBuildAgentsLock.writeLock().lock();
		try {
			Iterator<UnauthorizedAgent> it = unauthorizedBuildAgents.iterator();
			while (it.hasNext()) {
				UnauthorizedAgent agent = it.next();
				if (agent.getLastPulse().before(threshholdTime)) {
					logger.info("Unauthorized build agent '{}:{}' timed out, removing...", 
							agent.getHostName(), agent.getPort());
					it.remove();
				}
			}
		} finally {
			unauthorizedBuildAgentsLock.writeLock().unlock();
		}
		
		userAgentsLock.writeLock().lock();
		try {
			Iterator<Map.Entry<Long, GridNode>> it = userAgents.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, GridNode> entry = it.next();
				if (entry.getValue().getLastPulse().before(threshholdTime)) {
					// The user is loaded only to put its name in the log message.
					logger.info("Active user agent '{}' (for user '{}') timed out, removing...", 
							entry.getValue().getAddress(), userManager.load(entry.getKey()).getName());
					it.remove();
				}
			}
		} finally {
			userAgentsLock.writeLock().unlock();
		}
		
		// Finally remove cloud nodes which has been terminated on cloud providers
		for (Token token: cacheManager.getTokens()) {
			// Only tokens with a nonzero port that are not test tokens, have a cloud profile and
			// launch id, and whose launch matched no surviving build agent are checked against the
			// cloud.
			if (token.getPort() != 0 && !token.isTest() && token.getCloudProfile() != null 
					&& token.getNodeLaunchId() != null && !activeLaunches.contains(token.getNodeLaunchId())) {
				// The token is reloaded by id before the cloud check; a null result, such as a
				// token deleted in the meantime, skips it.
				token = TokenManager.instance.get(token.getId());
				if (token != null 
						&& token.getCloudProfile().getNodeLauncher().isTerminated(token.getNodeLaunchId())) {
					logger.info("Deleting terminated agent {}...", token.getAddress());
					TokenManager.instance.delete(token.getId());
				}
			}
		}
	}
	
	/**
	 * Builds a user agent node and fetches its characteristics from the agent itself. The last
	 * pulse is not set here; userAgentActive sets it after the entry is stored.
	 */
	private GridNode newUserAgent(UUID agentNodeId, String agentIp, int agentPort, boolean overSSL, 
			String agentName, String agentToken, long benchmark, Long userId) {
		GridNode agent = new GridNode(agentNodeId, agentIp, agentPort, overSSL);
		
		agent.setHostName(agentName);
		agent.setIsServer(false);
		agent.setBenchmark(benchmark);
		agent.setToken(agentToken);
		logger.info("Retrieving node characteristics from agent '{}'...", agent.getAddress());
		agent.setCharacteristics(agent.getNodeService().getNodeCharacteristics());
		
		agent.setUserId(userId);

		return agent;
	}
	
	@Override
	public void userAgentActive(User user, String agentIp, int agentPort, boolean overSSL, 
			UUID agentNodeId, String agentName, String agentToken, long benchmark) {
		// The entry is read under the read lock, and any new node is built with no lock held, so
		// the remote characteristics call never blocks other readers or writers.
		GridNode agent;
		
		userAgentsLock.readLock().lock();
		try {
			agent = userAgents.get(user.getId());
			
		} finally {
			userAgentsLock.readLock().unlock();
		}
		
		if (agent == null) {
			agent = newUserAgent(agentNodeId, agentIp, agentPort, overSSL, agentName, 
					agentToken, benchmark, user.getId());
			
			userAgentsLock.writeLock().lock();
			try {
				userAgents.put(user.getId(), agent);
			} finally {
				userAgentsLock.writeLock().unlock();
			}
			
			logger.info("User agent '{}' (for user '{}') is active.", agent.getAddress(), user.getName());
		} else if (!agent.getId().equals(agentNodeId)) {
			agent = newUserAgent(agentNodeId, agentIp, agentPort, overSSL, agentName, 
					agentToken, benchmark, user.getId());
			
			userAgentsLock.writeLock().lock();
			try {
				userAgents.put(user.getId(), agent);
			} finally {
				userAgentsLock.writeLock().unlock();
			}
			
			logger.info("User agent '{}' (for user '{}') is restarted.", agent.getAddress(), user.getName());
		} else if (!agent.getIp().equals(agentIp)) {
			logger.info("Ip address of user agent '{}' (for user '{}') is changed, restarting...", 
					agent.getAddress(), user.getName());
			
			userAgentsLock.writeLock().lock();
			try {
				userAgents.remove(user.getId());
			} finally {
				userAgentsLock.writeLock().unlock();
			}
			
			agent = null;
		}
	
		// Reached by a new, replaced or unchanged agent; each gets its host name, token and pulse
		// refreshed.
		if (agent != null) {
			agent.setHostName(agentName);
			agent.setLastPulse(new Date());
			agent.setToken(agentToken);
		}
	}

	@Override
	public void buildAgentActive(String agentIp, int agentPort, boolean overSSL, UUID agentNodeId, 
			String agentHostName, String agentToken, long benchmark, CloudProfile cloudProfile, String nodeInstanceId) {
		// Lookup is by ip and port first; the node id decides between restart, ip change and a new
		// agent.
		GridNode agent = null;
		
		buildAgentsLock.readLock().lock();
		try {
			for (GridNode eachAgent: buildAgents) {
				if (eachAgent.getIp().equals(agentIp) && eachAgent.getPort() == agentPort) {
					agent = eachAgent;
					break;
				}
			}
		} finally {
			buildAgentsLock.readLock().unlock();
		}

		// No agent at this address: a known node id here means the agent moved to another ip.
		if (agent == null) {
			boolean found = false;
			
			buildAgentsLock.writeLock().lock();
			try {
				Iterator<GridNode> it = buildAgents.iterator();
				while (it.hasNext()) {
					// agent is reused as the loop variable; if no id matches it holds the last
					// element, but the not-found branch overwrites it.
					agent = it.next();
					if (agent.getId().equals(agentNodeId)) {
						logger.info("Ip address of build agent '{}' is changed, restarting...", agent.getAddress());
						// Like the user agent case, the moved agent is only removed, and its next
						// heartbeat at the new address adds it back.
						it.remove();
						found = true;
						break;
					} 
				}
			} finally {
				buildAgentsLock.writeLock().unlock();
			}
				
			if (!found) {
				// The node and its characteristics are prepared with no lock held, because
				// useCloudProfile may call the agent remotely.
				agent = new GridNode(agentNodeId, agentIp, agentPort, overSSL);
					
				agent.setHostName(agentHostName);
				agent.setBenchmark(benchmark);
				agent.setIsServer(false);
				agent.setToken(agentToken);
				agent.setLaunchId(nodeInstanceId);
				agent.setLastPulse(new Date());
				useCloudProfile(agent, cloudProfile);
				
				logger.info("Build agent '{}' is active.", agent.getAddress());
				
				buildAgentsLock.writeLock().lock();
				try {
					// The address is checked again under the write lock, since another heartbeat
					// may have added the same ip and port while the lock was released; in that
					// case the new node is discarded.
					boolean exists = false;
					for (GridNode eachAgent: buildAgents) {
						if (eachAgent.getIp().equals(agentIp) && eachAgent.getPort() == agentPort) {
							exists = true;
							break;
						}
					}
					if (!exists)
						buildAgents.add(agent);
				} finally {
					buildAgentsLock.writeLock().unlock();
				}
				
				// Runs even when the recheck found a duplicate and nothing was added.
				BuildEngine.instance.processImmediately();
			}
		} else if (!agent.getId().equals(agentNodeId)) {
			agent.setId(agentNodeId);
			agent.setOverSSL(overSSL);
			agent.setHostName(agentHostName);
			agent.setToken(agentToken);
			agent.setBenchmark(benchmark);
			agent.setLaunchId(nodeInstanceId);
			useCloudProfile(agent, cloudProfile);
			agent.setLastPulse(new Date());
			
			logger.info("Build agent '{}' is restarted.", agent.getAddress());
		} else {
			agent.setHostName(agentHostName);
			agent.setLastPulse(new Date());
			agent.setToken(agentToken);
		}
	}
	
	/**
	 * Characteristics come from a copy of the profile's test info when present; otherwise they are
	 * fetched from the agent. Profile attributes are then merged into the node's user attributes,
	 * overriding same-named ones.
	 */
	private void useCloudProfile(GridNode node, CloudProfile profile) {
		if (profile != null 
				&& profile.getTestInfo() != null 
				&& profile.getTestInfo().getNodeCharacteristics() != null) {
			node.setCharacteristics(profile.getTestInfo().getNodeCharacteristics().copy());
		} else {
			logger.info("Retrieving node characteristics from agent '{}'...", node.getAddress());
			node.setCharacteristics(node.getNodeService().getNodeCharacteristics());
		}
		
		if (profile != null && !profile.getProfileAttributes().isEmpty()) {
			Map<String, String> userAttributes = node.getUserAttributes();
			for (Property property: profile.getProfileAttributes())
				userAttributes.put(property.getName(), property.getValue());
			
			logger.info("Updating user attributes to agent '{}'...", node.getAddress());
			node.setUserAttributes(userAttributes, true);
		}
		
		if (profile != null) {
			// The node gets a new CloudProfile that holds only id, name and idle time to
			// terminate, not the caller's profile object.
			node.setCloudProfile(new CloudProfile());
			node.getCloudProfile().setId(profile.getId());
			node.getCloudProfile().setName(profile.getName());
			node.getCloudProfile().setIdleTimeToTerminate(profile.getIdleTimeToTerminate());
		}
	}

	@Override
	public void userAgentStopped(User user) {
		GridNode agent;
		
		userAgentsLock.writeLock().lock();
		try {
			// Returns the removed node, or null if the user had no agent, in which case nothing is
			// logged.
			agent = userAgents.remove(HibernateUtils.getId(user));
		} finally {
			userAgentsLock.writeLock().unlock();
		}
		
		if (agent != null)
			logger.info("User agent '{}' (for user '{}') is stopped", agent.getAddress(), user.getName());
	}

	/**
	 * Removes only the first entry at that address; the return inside try still releases the lock
	 * through finally.
	 */
	@Override
	public void buildAgentStopped(String agentIp, int agentPort) {
		buildAgentsLock.writeLock().lock();
		try {
			Iterator<GridNode> it = buildAgents.iterator();
			while (it.hasNext()) {
				GridNode agent = it.next();
				if (agent.getIp().equals(agentIp) && agent.getPort() == agentPort) {
					it.remove();
					logger.info("Build agent '{}' is stopped.", agent.getAddress());
					return;
				}
			}
		} finally {
			buildAgentsLock.writeLock().unlock();
		}
	}

	/**
	 * Searches build agents first, then user agents. The two locks are taken one after another,
	 * never both at once, and the live node object is returned.
	 */
	@Override
	public GridNode getAgentById(UUID nodeId) {
		buildAgentsLock.readLock().lock();
		try {
			for (GridNode agent: buildAgents) {
				if (agent.getId().equals(nodeId))
					return agent;
			}
		} finally {
			buildAgentsLock.readLock().unlock();
		}
		
		userAgentsLock.readLock().lock();
		try {
			for (GridNode agent: userAgents.values()) {
				if (agent.getId().equals(nodeId))
					return agent;
			}
		} finally {
			userAgentsLock.readLock().unlock();
		}
		
		return null;
	}
	
	/**
	 * Same order and locking as getAgentById, matching on the node's address string instead of its
	 * id.
	 */
	@Override
	public GridNode getAgentByAddress(String nodeAddress) {
		buildAgentsLock.readLock().lock();
		try {
			for (GridNode agent: buildAgents) {
				if (agent.getAddress().equals(nodeAddress))
					return agent;
			}
		} finally {
			buildAgentsLock.readLock().unlock();
		}
		
		userAgentsLock.readLock().lock();
		try {
			for (GridNode agent: userAgents.values()) {
				if (agent.getAddress().equals(nodeAddress))
					return agent;
			}
		} finally {
			userAgentsLock.readLock().unlock();
		}
		
		return null;
	}

	@Override
	public GridNode getUserAgent(User user) {
		userAgentsLock.readLock().lock();
		try {
			return userAgents.get(HibernateUtils.getId(user));
		} finally {
			userAgentsLock.readLock().unlock();
		}
	}

	/**
	 * A known ip and port only gets its host name and pulse refreshed and returns early without
	 * logging; overSSL of an existing entry is left as it was.
	 */
	@Override
	public void unauthorizedAgentConnected(String ip, int port, boolean overSSL, String hostName) {
		unauthorizedBuildAgentsLock.writeLock().lock();
		try {
			for (UnauthorizedAgent each: unauthorizedBuildAgents) {
				if (each.getIp().equals(ip) && each.getPort() == port) {
					each.setHostName(hostName);
					each.setLastPulse(new Date());
					return;
				}
			}
			
			UnauthorizedAgent agent = new UnauthorizedAgent(ip, port, overSSL, hostName);
			unauthorizedBuildAgents.add(agent);
		} finally {
			unauthorizedBuildAgentsLock.writeLock().unlock();
		}
		
		logger.info("Unauthorized build agent '{}:{}' connected", hostName, port);
	}
	
	/**
	 * Removes the first matching entry and logs its stored host name.
	 */
	@Override
	public void unauthorizedAgentDisconnected(String ip, int port) {
		unauthorizedBuildAgentsLock.writeLock().lock();
		try {
			Iterator<UnauthorizedAgent> it = unauthorizedBuildAgents.iterator();
			while (it.hasNext()) {
				UnauthorizedAgent each = it.next();
				if (each.getIp().equals(ip) && each.getPort() == port) {
					it.remove();
					logger.info("Unauthorized build agent '{}:{}' disconnected", 
							each.getHostName(), port);
					return;
				}
			}
		} finally {
			unauthorizedBuildAgentsLock.writeLock().unlock();
		}
	}
	
	@Override
	public List<UnauthorizedAgent> getUnauthorizedAgents() {
		unauthorizedBuildAgentsLock.readLock().lock();
		try {
			// A snapshot copy, so callers can iterate without the lock; the entries themselves are
			// shared.
			return new ArrayList<>(unauthorizedBuildAgents);
		} finally {
			unauthorizedBuildAgentsLock.readLock().unlock();
		}
	}
	
	@Override
	public void removeUnauthorizedAgent(String ip, int port) {
		unauthorizedBuildAgentsLock.writeLock().lock();
		try {
			Iterator<UnauthorizedAgent> it = unauthorizedBuildAgents.iterator();
			while (it.hasNext()) {
				UnauthorizedAgent agent = it.next();
				if (agent.getIp().equals(ip) && agent.getPort() == port)
					it.remove();
			}
		} finally {
			unauthorizedBuildAgentsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeBuildAgent(String ip, int port) {
		buildAgentsLock.writeLock().lock();
		try {
			Iterator<GridNode> it = buildAgents.iterator();
			while (it.hasNext()) {
				GridNode agent = it.next();
				if (agent.getIp().equals(ip) && agent.getPort() == port) {
					it.remove();
					return;
				}
			}
		} finally {
			buildAgentsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeUserAgent(User user) {
		userAgentsLock.writeLock().lock();
		try {
			userAgents.remove(HibernateUtils.getId(user));
		} finally {
			userAgentsLock.writeLock().unlock();
		}
	}
	
	@Override
	public List<GridNode> getBuildAgents() {
		// Copy of the list taken under the read lock; nodes are shared with the registry.
		buildAgentsLock.readLock().lock();
		try {
			return new ArrayList<>(buildAgents);
		} finally {
			buildAgentsLock.readLock().unlock();
		}
	}
	
	@Override
	public GridNode getBuildAgentById(UUID nodeId) {
		buildAgentsLock.readLock().lock();
		try {
			for (GridNode agent: buildAgents) {
				if (agent.getId().equals(nodeId))
					return agent;
			}
			return null;
		} finally {
			buildAgentsLock.readLock().unlock();
		}
	}

	@Override
	public GridNode getBuildAgentByAddress(String address) {
		buildAgentsLock.readLock().lock();
		try {
			for (GridNode agent: buildAgents) {
				if (agent.getAddress().equals(address))
					return agent;
			}
			return null;
		} finally {
			buildAgentsLock.readLock().unlock();
		}
	}

	@Override
	public UnauthorizedAgent getUnauthorizedAgent(String address) {
		unauthorizedBuildAgentsLock.readLock().lock();
		try {
			for (UnauthorizedAgent agent: unauthorizedBuildAgents) {
				if (agent.getAddress().equals(address))
					return agent;
			}
			return null;
		} finally {
			unauthorizedBuildAgentsLock.readLock().unlock();
		}
	}
	
	@Override
	public int getUnauthorizedAgentCount() {
		unauthorizedBuildAgentsLock.readLock().lock();
		try {
			return unauthorizedBuildAgents.size();
		} finally {
			unauthorizedBuildAgentsLock.readLock().unlock();
		}
	}

	@Override
	public int getUserAgentCount() {
		userAgentsLock.readLock().lock();
		try {
			return userAgents.size();
		} finally {
			userAgentsLock.readLock().unlock();
		}
	}
	
	@Override
	public int getAgentCount() {
		// Each count takes its own lock, so the sum is not one atomic snapshot.
		return getBuildAgentCount() + getUserAgentCount();
	}

	@Override
	public int getHeartbeatInterval() {
		// Interval grows by one for every five agents of any kind, with a floor of 2. For example,
		// 23 agents plus 4 unauthorized is 27, and 27 / 5 gives 5; 7 in total gives 1, which is
		// raised to 2.
		int interval = (getAgentCount() + getUnauthorizedAgentCount())/5;
		if (interval < 2)
			interval = 2;
		return interval;
	}

	@Override
	public List<GridNode> getUserAgents() {
		userAgentsLock.readLock().lock();
		try {
			// Copies the map's values so callers never see later puts or removals.
			return new ArrayList<>(userAgents.values());
		} finally {
			userAgentsLock.readLock().unlock();
		}
	}
	
	@Override
	public GridNode getBuildAgentByToken(String token) {
		buildAgentsLock.readLock().lock();
		try {
			for (GridNode node: buildAgents) {
				// equals is called on the argument, so nodes with a null token are skipped, but
				// the argument itself must not be null.
				if (token.equals(node.getToken()))
					return node;
			}
			return null;
		} finally {
			buildAgentsLock.readLock().unlock();
		}
	}

}
