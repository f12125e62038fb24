package com.welremex.quickbuild.grid;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.taskschedule.SchedulableTask;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

@ScriptApi
@ImplementedBy(GridImpl.class)
public interface Grid extends SchedulableTask {
	
	public static final Grid instance = Quickbuild.getInstance(Grid.class);
	
	/**
	 * Execute specified task.
	 * 
	 * @param task
	 * 			task to execute
	 * @param run
	 * 			argument used to map the task to jobs
	 * 
	 * @return
	 * 			future of the task execution
	 */
	<T, R> GridTaskFuture<R> execute(GridTask<T, R> task, T run);
	
	<T, R> GridTaskFuture<R> execute(GridTask<T, R> task, T run, int batchSize);
	
    /**
     * Get all nodes.
     * 
     * @return
     * 			all nodes including local node.
     */
    Collection<GridNode> getAllNodes();
    
    /**
     * Get remote nodes.
     * 
     * @return
     * 			remote nodes not including local node.
     */
    Collection<GridNode> getRemoteNodes();

    /**
     * Get local node.
     * 
     * @return
     * 			local node.
     */
	@ScriptApi("Get local grid node")
    GridNode getLocalNode();
    
    /**
     * Get node by specified node id.
     * <p>
     * This is actually calling {@link AgentManager#getAgentById(UUID)} for server, and calling 
     * {@link ServerService#getNodeById(UUID)} for agent.
     * 
     * @param nodeId
     * 			id of the node.
     * @return
     * 			node with given id.
     */
    GridNode getNode(UUID nodeId);
    
	@ScriptApi("Get grid node of specified address.")
    GridNode getNode(String nodeAddress);
    
    GridNode getUserNode(User user);
    
    @ScriptApi("Get server node.")
    GridNode getServerNode();
    
	void transferFiles(GridNode fromNode, String srcDir, String filePatterns, GridNode toNode, 
			String destDir, boolean compress, boolean failOnDuplication, String sourceLockPath, 
			String destLockPath);
	
	void transferFile(GridNode fromNode, String srcFile, GridNode toNode, String destFile, 
			String sourceLockPath, String destLockPath);
    
	GridTaskFuture<?> getTaskFuture(String taskId);
	
	GridJob getJob(String jobId);
	
	void addJob(GridJob job);
	
	void removeJob(String jobId);
	
	boolean isJobStarted(String jobId);
	
	Collection<GridJob> getJobs();
	
	boolean hasJobs();
	
	@ScriptApi("Get all attribute names in ascending order.")
	List<String> getAttributeNames();
}
