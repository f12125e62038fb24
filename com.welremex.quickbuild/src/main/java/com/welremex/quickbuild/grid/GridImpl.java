/*
 * Implements the grid as seen from one process, which is either the server or an agent. The local
 * node is built once, lazily, from the network settings and from filtered environment variables
 * and system properties. Other nodes are resolved through the agent manager on the server and
 * through the server service on an agent. Tasks are mapped to jobs per node and tracked by task
 * id, and jobs run here are registered by id. A separate map stamps each job id with its start
 * time, so isJobStarted still answers after removeJob; execute purges stamps older than a day, and
 * getSchedule gives an hourly cron expression.
 */
package com.welremex.quickbuild.grid;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.taskschedule.schedule.CronSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.HibernateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.map.ReferenceMap;

@Singleton
public class GridImpl implements Grid {

	private volatile GridNode localNode;
	
	/**
	 * Keys are held strongly and values weakly, so a future can drop out once nothing else
	 * references it; getTaskFuture then returns null for that task id.
	 */
	private Map<String, GridTaskFuture<?>> taskFutures = Collections.synchronizedMap(new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK));
	
	private Map<String, GridJob> jobs = Collections.synchronizedMap(new HashMap<String, GridJob>());
	
	/**
	 * Start time per job id; unlike jobs, it is not cleared by removeJob, only by execute once a
	 * day has passed.
	 */
	private Map<String, Date> jobIdCache = Collections.synchronizedMap(new HashMap<String, Date>());
	
	@Override
	public <T, R> GridTaskFuture<R> execute(GridTask<T, R> task, T run) {
		return execute(task, run, Integer.MAX_VALUE);
	}
	
	@Override
	public <T, R> GridTaskFuture<R> execute(GridTask<T, R> task, T run, int batchSize) {
		Map<? extends GridJob, GridNode> map = task.map(run);
		GridTaskFuture<R> future = new GridTaskFuture<R>(task, (Map) map);
		
		// Registered before batchExecute so getTaskFuture can find the future while its jobs run;
		// a task reusing an id replaces the earlier entry.
		taskFutures.put(task.getId(), future);
		future.batchExecute(batchSize);
		
		return future;
	}

	@Override
	public GridTaskFuture<?> getTaskFuture(String taskId) {
		return taskFutures.get(taskId);
	}
	
    @Override
	public Collection<GridNode> getAllNodes() {
    	Collection<GridNode> nodes = new ArrayList<GridNode>(getRemoteNodes());
        nodes.add(getLocalNode());
        return nodes;
    }
    
	@Override
	public GridNode getLocalNode() {
		// Double-checked locking: the volatile read lets callers skip the lock once the node
		// exists, and the second check inside the lock stops two threads from each building a node
		// with its own random UUID.
		if (localNode == null) {
			synchronized (this) {
				if (localNode == null) {
					GridNode node;
					// A non-zero plain port wins; with port 0 the SSL port is used and the last
					// argument is true, so port 0 and SSL port 8443 give a node on 8443 with true.
					if (Quickbuild.getInstance().getPort() != 0) {
						node = new GridNode(
								UUID.randomUUID(), 
								Quickbuild.getInstance().getIp(), 
								Quickbuild.getInstance().getPort(), 
								false);
					} else {
						node = new GridNode(
								UUID.randomUUID(), 
								Quickbuild.getInstance().getIp(), 
								Quickbuild.getInstance().getSSLPort(), 
								true);
					}
			        node.setHostName(Bootstrap.getHostName());
			        node.setIsServer(Bootstrap.isServer());
			        node.setToken(Bootstrap.getAgentToken());
			        node.setBenchmark(Bootstrap.benchmark);
					
					// Environment variables go in first, so a system property with the same key
					// overwrites them.
					Map<String, String> systemAttributes = new HashMap<String, String>(System.getenv());
					
					for (Map.Entry<Object, Object>entry: System.getProperties().entrySet()) {
						if (entry.getKey() instanceof String && entry.getValue() instanceof String)
							systemAttributes.put((String)entry.getKey(), (String)entry.getValue());
					}
					
					Iterator<Map.Entry<String, String>> it = systemAttributes.entrySet().iterator(); 
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						String key = entry.getKey();
						String value = entry.getValue();
						
						// drop null entries and framework/grid specific attributes
						if (key == null 
								|| value == null
								|| key.startsWith("osgi.") 
								|| key.startsWith("org.osgi.") 
								|| key.startsWith("eclipse.")
								|| key.startsWith("BuildGrid")
								|| key.startsWith("Grid")
								|| key.startsWith("org.eclipse.equinox.")
								|| key.startsWith("=")) {
							it.remove();
						}
					}
					
					node.setSystemAttributes(systemAttributes);
					
					node.loadUserAttributes();
					// Assigned only after the node is fully filled in, so no thread reading the
					// volatile field sees a half-built node.
					localNode = node;
				}
			}
		}
		
		return localNode;
	}

	@Override
	public GridNode getNode(UUID nodeId) {
		// The local node is checked first; otherwise the server asks its agent manager and an
		// agent asks the server service.
		if (nodeId.equals(getLocalNode().getId())) {
			return getLocalNode();
		} else if (Bootstrap.isServer()) {
			return AgentManager.instance.getAgentById(nodeId);
		} else {
			return Quickbuild.getServerService().getNodeById(nodeId);
		}
	}

    @Override
	public Collection<GridNode> getRemoteNodes() {
    	// On the server every build agent is remote; on an agent the server node comes first, then
    	// the agents listed by the server.
    	if (Bootstrap.isServer()) {
    		Collection<GridNode> remoteNodes = new ArrayList<GridNode>();
    	
    		for (GridNode agentNode: AgentManager.instance.getBuildAgents()) {
    			remoteNodes.add(agentNode);
    		}
    		
            return remoteNodes;
        } else {
        	Collection<GridNode> remoteNodes = new ArrayList<GridNode>();
        	
        	ServerService serverService = Quickbuild.getServerService();
        	remoteNodes.add(serverService.getServerNode());
        	
			for (GridNode agentNode: serverService.getBuildAgentNodes()) {
				// An agent whose IP and port both equal the local node's is this process and is
				// left out; an agent on the same IP but another port is kept.
				if (!agentNode.getIp().equals(getLocalNode().getIp()) 
						|| agentNode.getPort()!=getLocalNode().getPort()) {
					remoteNodes.add(agentNode);
				}
			}
			
			return remoteNodes;
        }
    }
    
    @Override
    public GridNode getServerNode() {
    	if (Bootstrap.isServer()) {
    		return getLocalNode();
    	} else {
    		return Quickbuild.getServerService().getServerNode();
    	}
    }
    
	@Override
	public void transferFiles(GridNode fromNode, String srcDir, String filePatterns,
			GridNode toNode, String destDir, boolean compress, boolean failOnDuplication, 
			String sourceLockPath, String destLockPath) {
		toNode.executeJob(
				CopyFilesJob.class, 
				fromNode, 
				srcDir, 
				filePatterns, 
				destDir, 
				compress,
				failOnDuplication, 
				sourceLockPath, 
				destLockPath);
	}
	
	@Override
	public void transferFile(GridNode fromNode, String srcFile, GridNode toNode, String destFile, 
			String sourceLockPath, String destLockPath) {
		toNode.executeJob(CopyFileJob.class, fromNode, srcFile, destFile, sourceLockPath, destLockPath);
	}

	@Override
	public GridNode getNode(String nodeAddress) {
		GridNode localNode = getLocalNode();
		if (localNode.getAddress().equals(nodeAddress)) {
			return localNode;
		} else if (Bootstrap.isServer()) {
			return AgentManager.instance.getAgentByAddress(nodeAddress);
		} else {
			return Quickbuild.getServerService().getNodeByAddress(nodeAddress);
		} 
	}

	@Override
	public GridNode getUserNode(User user) {
    	if (Bootstrap.isServer()) {
    		return AgentManager.instance.getUserAgent(user);
    	} else {
    		return Quickbuild.getServerService().getUserAgentNode(HibernateUtils.getId(user));
    	}
	}

	@Override
	public void addJob(GridJob job) {
		jobs.put(job.getId(), job);
		// Stamps the job with the current time for isJobStarted and for the purge in execute.
		jobIdCache.put(job.getId(), new Date());
	}

	@Override
	public GridJob getJob(String jobId) {
		return jobs.get(jobId);
	}

	@Override
	public void removeJob(String jobId) {
		jobs.remove(jobId);
	}
	
	@Override
	public Collection<GridJob> getJobs() {
		// Copying a synchronized map's values iterates them, which needs the map's own lock to
		// avoid a ConcurrentModificationException from a concurrent addJob or removeJob.
		synchronized (jobs) {
			return new ArrayList<GridJob>(jobs.values());
		}
	}

	@Override
	public boolean hasJobs() {
		synchronized (jobs) {
			return !jobs.isEmpty();
		}
	}

	@Override
	public List<String> getAttributeNames() {
		Set<String> attributeNames = new HashSet<String>();
		
		// Names are gathered into a set, so a name shared by several nodes or profiles appears
		// once, and the list is then sorted alphabetically.
		for (GridNode node: getAllNodes()) {
			attributeNames.addAll(node.getSystemAttributes().keySet());
			attributeNames.addAll(node.getUserAttributes().keySet());
		}
		
		for (CloudProfile profile: CacheManager.instance.getCloudProfiles()) {
			// A cloud profile without test info or node characteristics contributes only its
			// profile attribute names.
			if (profile.getTestInfo() != null && profile.getTestInfo().getNodeCharacteristics() != null) {
				attributeNames.addAll(profile.getTestInfo().getNodeCharacteristics().getSystemAttributes().keySet());
				attributeNames.addAll(profile.getTestInfo().getNodeCharacteristics().getUserAttributes().keySet());
			}
			for (Property property: profile.getProfileAttributes())
				attributeNames.add(property.getName());
		}
		
		List<String> attributeNameList = new ArrayList<String>(attributeNames);
		Collections.sort(attributeNameList);
		return attributeNameList;
	}

	@Override
	public void execute() {
		synchronized (jobIdCache) {
			Iterator<Map.Entry<String, Date>> it = jobIdCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Date> entry = it.next();
				// Entries stamped more than one day before now are removed; a job added at 10:00
				// stays until the first run after 10:00 the next day.
				if (entry.getValue().before(DateUtils.addDays(new Date(), -1)))
					it.remove();
			}
		}
	}

	@Override
	public Schedule getSchedule() {
		CronSchedule schedule = new CronSchedule();
		// Second 0, minute 0, every hour: fires at the top of each hour.
		schedule.setExpression("0 0 * * * ?");	
		return schedule;
	}

	@Override
	public boolean isJobStarted(String jobId) {
		// True from addJob until the stamp is purged, even after removeJob.
		return jobIdCache.containsKey(jobId);
	}

}
