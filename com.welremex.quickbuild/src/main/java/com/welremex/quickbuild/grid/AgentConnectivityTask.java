/*
 * Runs a background loop whose work depends on the role of this process. On the server, each round
 * computes an agent timeout in seconds from the system setting and the heartbeat interval. It asks
 * AgentManager to drop agents that timed out, then sleeps for that same timeout. On an agent, it
 * reads an optional fixed IP from conf/node.properties and sends a heartbeat to the server's
 * connect service once per heartbeat interval. Quickbuild receives each result or failure and
 * decides whether the loop ends, and the connected flag is cleared once it does.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.RemotingProxyFactory;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.bootstrap.ConnectResult;
import com.welremex.quickbuild.bootstrap.ConnectService;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConnectivityTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(AgentConnectivityTask.class);
	
	@SuppressWarnings("resource")
	@Override
	public void run() {
		if (Bootstrap.isServer()) {
			while (true) {
				// A setting of zero means six heartbeat intervals, and any other value below three
				// intervals is raised to three with a warning; with a 30-second heartbeat, 0
				// becomes 180 and 50 becomes 90.
				int agentTimeout = CacheManager.instance.getSystemSetting().getAgentTimeout();
				if (agentTimeout == 0) {
					agentTimeout = 6 * AgentManager.instance.getHeartbeatInterval();
				} else if (agentTimeout < 3 * AgentManager.instance.getHeartbeatInterval()) {
					agentTimeout = 3 * AgentManager.instance.getHeartbeatInterval();
					logger.warn("Agent timeout should be at least {} seconds.", agentTimeout);
				}
				// Sweep errors are logged and swallowed so that one failed sweep does not stop
				// monitoring.
				try {
					AgentManager.instance.removeTimedoutAgents(agentTimeout);
				} catch (Exception e) {
					logger.error("Error monitoring agents.", e);
				}
				// Interruption during the sleep ends the server loop.
				try {
					Thread.sleep(agentTimeout * 1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		} else {
			Properties properties = BootstrapUtils.loadProps(
					new File(Bootstrap.installDir, "conf/node.properties"));
			String specifiedAgentIp = properties.getProperty("ip");
			// A blank ip property becomes null, so the server falls back to the forwarded or
			// remote address of the request.
			if (StringUtils.isBlank(specifiedAgentIp))
				specifiedAgentIp = null;
			
			loop:
			while (true) {
				try {
					GridNode localNode = Grid.instance.getLocalNode();
					// The proxy is rebuilt each round, so it uses the current agent token and
					// server URL.
					RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
					ConnectService connectService = (ConnectService) 
							factory.create(ConnectService.class, Bootstrap.serverUrl + "/service/connect");
	
					logger.trace("Sending heartbeat to server '" + Bootstrap.serverUrl + "'...");
					
					ConnectResult connectResult = connectService.connect(
							localNode.getPort(), localNode.isOverSSL(), specifiedAgentIp, 
							localNode.getHostName(), localNode.getBenchmark(), localNode.getId(), 
							Bootstrap.serverToken);
					
					// A true result from processConnectResult stops heartbeating; otherwise the
					// agent is marked connected and the loop sleeps.
					if (Quickbuild.getInstance().processConnectResult(connectResult)) 
						break loop;
					else
						Quickbuild.getInstance().setConnected(true);
				} catch (Throwable t) {
					// Any Throwable marks the agent disconnected before the handler decides
					// whether to keep retrying.
					Quickbuild.getInstance().setConnected(false);
					if (Quickbuild.getInstance().handleConnectException(t)) 
						break loop;
				}
				
				try {
					Thread.sleep(Bootstrap.heartbeatInterval * 1000);
				} catch (InterruptedException e) {
					break loop;
				}
			}
			Quickbuild.getInstance().setConnected(false);
		}
	}

}
