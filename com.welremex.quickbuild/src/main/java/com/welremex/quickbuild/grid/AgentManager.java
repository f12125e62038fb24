package com.welremex.quickbuild.grid;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.User;

import java.util.List;
import java.util.UUID;

/**
 * Maintains in memory nodes information.
 */
@ImplementedBy(DefaultAgentManager.class)
public interface AgentManager {
	
	public static final AgentManager instance = Quickbuild.getInstance(AgentManager.class);
	
	List<GridNode> getBuildAgents();
	
	List<UnauthorizedAgent> getUnauthorizedAgents();
	
	List<GridNode> getUserAgents();
	
	GridNode getAgentById(UUID agentNodeId);
	
	GridNode getAgentByAddress(String address);
	
	GridNode getBuildAgentById(UUID agentNodeId);
	
	GridNode getBuildAgentByAddress(String address);
	
	GridNode getBuildAgentByToken(String token);
	
	UnauthorizedAgent getUnauthorizedAgent(String address);
	
	int getAgentCount();
	
	int getBuildAgentCount();
	
	int getUserAgentCount();
	
	int getUnauthorizedAgentCount();
	
	/**
	 * Removed timed-out agents as per specified timeout.
	 * 
	 * @param timeout
	 * 			The timeout for a node to reach offline status
	 * 
	 */
	void removeTimedoutAgents(int timeout);

	/**
	 * Add information about a user agent to in memory model.
	 *  
	 * @param user
	 * 			user for which the agent is registered
	 * @param agentIp
	 * 			monitor IP of the agent. 
	 * @param agentPort
	 * 			port of the agent 
	 * @param overSSL
	 * 			whether or not https is being used for agent
	 * @param agentNodeId
	 * 			ID of the agent
	 * @param agentHostName
	 * 			name of the agent host
	 * @param agentToken
	 * 			a token used to accept build from the agent
	 * @param benchmark
	 * 			benchmark value of the agent machine
	 */
	void userAgentActive(User user, String agentIp, int agentPort, boolean overSSL, 
			UUID agentNodeId, String agentHostName, String agentToken, long benchmark);
	
	/**
	 * Add information about a build agent to in memory model.
	 *  
	 * @param agentIp
	 * 			monitor IP of the agent. 
	 * @param agentPort
	 * 			port of the agent 
	 * @param overSSL
	 * 			whether or not https is being used for agent
	 * @param agentNodeId
	 * 			ID of the agent
	 * @param agentHostName
	 * 			name of the agent host
	 * @param agentToken
	 * 			a token used to accept build from the agent
	 * @param benchmark
	 * 			benchmark value of the agent machine
	 * @param cloudProfile
	 * 			the cloud profile which launches the agent in case the agent is launched as a cloud node. 
	 * 			Set to <tt>null</tt> if no cloud profile information available
	 * @param nodeLaunchId
	 * 			id of the node in which the agent is running in case the agent is launched as a cloud node. 
	 * 			Set to <tt>null</tt> if no node launch information available
	 */
	void buildAgentActive(String agentIp, int agentPort, boolean overSSL, UUID agentNodeId, String agentHostName, 
			String agentToken, long benchmark, CloudProfile cloudProfile, String nodeLaunchId);

	/**
	 * Remove information about a specified user agent from in memory model.
	 * <p>
	 * This method will be called when a user agent is stopped. The difference between this
	 * method and {@link #removeUserAgent(User)} is that this method will remove information
	 * of proxy build agent also, while {@link #removeUserAgent(User)} will only remove 
	 * information of user agent.
	 *  
	 * @param user
	 * 			user for which the agent is registered
	 */
	void userAgentStopped(User user);

	/**
	 * Remove information about a specified build agent from in memory model.
	 * <p>
	 * This method will be called when a build agent is stopped. The difference between this
	 * method and {@link #removeBuildAgent(String, int)} is that this method will remove information
	 * of user agent also, while {@link #removeBuildAgent(String, int)} will only remove 
	 * information of build agent.
	 *  
	 * @param agentIp
	 * 			the IP of the agent
	 * @param agentPort
	 * 			the port of the agent
	 */
	void buildAgentStopped(String agentIp, int agentPort);

	/**
	 * Add or update information of an unauthorized agent.
	 * 
	 * @param agentIp
	 * 			monitor IP of the agent
	 * @param agentPort
	 * 			port of the agent
	 * @param overSSL
	 * 			whether or not https is being used
	 * @param agentHostName
	 * 			name of the host where the agent running in
	 */
	void unauthorizedAgentConnected(String agentIp, int agentPort, boolean overSSL, String agentHostName);
	
	/**
	 * Remove information about an unauthorized agent from in memory model.
	 * 
	 * @param agentIp
	 * 			monitor IP of the agent 
	 * @param agentPort
	 * 			port of the agent
	 */
	void unauthorizedAgentDisconnected(String agentIp, int agentPort);
	
	/**
	 * Get agent for a specified user.
	 *  
	 * @param user
	 * 	 		user to get user agent for
	 * @return
	 * 			user agent for the user, or <tt>null</tt> in case no such user agent
	 * 			is running
	 */
	GridNode getUserAgent(User user);
	
	/**
	 * Remove information about a specified build agent.
	 * <p>
	 * When build agent is stopped, call {@link #buildAgentStopped(String, int)} instead of this
	 * method to remove information about related user agent also. 
	 * 
	 * @param agentIp
	 * 			the IP of the agent
	 * @param agentPort
	 * 			the port of the agent
	 */
	void removeBuildAgent(String agentIp, int agentPort);
	
	void removeUserAgent(User user);
	
	void removeUnauthorizedAgent(String agentIp, int agentPort);
	
	int getHeartbeatInterval();

}
