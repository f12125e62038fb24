/*
 * Implements the agent connect service as a Hessian servlet, answering connect, disconnect and
 * getFiles calls. service() puts the HTTP request in a thread-local and opens a persistence
 * session around Hessian dispatch, so these methods can read headers and use the database; both
 * are cleared afterwards and the RPC time is recorded. The agent's credential comes from the
 * Authorization header. It is either a plain access token, checked against cached tokens and
 * registered build agents, or user:passwordHash, checked against the user's stored password.
 * Agents that pass are registered with AgentManager, and the rest are listed as unauthorized and
 * refused.
 */
package com.welremex.quickbuild.grid;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianServlet;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.AuthenticationException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.RemotingProxyFactory;
import com.welremex.quickbuild.RemotingSerializerFactory;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.ConnectResult;
import com.welremex.quickbuild.bootstrap.ConnectService;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.EasySet;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that handles agent connectivity.
 * 
 */
public class ConnectServlet extends HessianServlet implements ConnectService {
	
	private static final long serialVersionUID = 1L;

	private static ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<HttpServletRequest>();
	
	private static final Logger logger = LoggerFactory.getLogger(ConnectServlet.class);
	
	/**
	 * Top-level install directories that agents may list here or download through
	 * AgentUpdateServlet; a requested path passes when it starts with any of these names.
	 */
	public static final Set<String> ALLOWED_DIRS = EasySet.create("framework", "asset", "plugins", "conf");

	@Override
	public SerializerFactory getSerializerFactory() {
		return new RemotingSerializerFactory();
	}	
	
	@Override
	public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		long time = System.currentTimeMillis();
		try {
			// Set before dispatch because getRequest() is how the service methods reach headers
			// and the remote address.
			requestHolder.set((HttpServletRequest)request);
			SessionManager.openSession();
			super.service(request, response);			
		} finally {
			// Cleared in finally so a pooled container thread does not carry this request into its
			// next call.
			requestHolder.set(null);
			SessionManager.closeSession();
			MetricsManager.instance.rpcRequestProcessed(System.currentTimeMillis()-time);
		}
	}

	private HttpServletRequest getRequest() {
		return requestHolder.get();
	}
	
	/**
	 * Compares the stored password string with the hash sent by the agent using
	 * MessageDigest.isEqual, which does not stop at the first differing byte.
	 */
	private static boolean passwordMatches(User user, String passwordHash) {
		return MessageDigest.isEqual(user.getPassword().getBytes(StandardCharsets.UTF_8), 
				passwordHash.getBytes(StandardCharsets.UTF_8));
	}
	
	private String getAgentToken() {
		// The header is read as a scheme, a space, then the Base64 of the token, as in Basic
		// authentication; a call without the header is refused.
		String authorizationHeader = getRequest().getHeader("Authorization");
		if (authorizationHeader != null) {
			String agentToken = StringUtils.substringAfter(authorizationHeader, " ");
			return new String(Base64.decodeBase64(agentToken.getBytes()));
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
		
	}
	
	@Override
	public ConnectResult connect(int agentPort, boolean overSSL, String agentIp, 
			String agentHostName, long benchmark, UUID agentNodeId, String serverToken) {
		// A null IP leaves the choice to the server: X-Forwarded-For is used first, then the
		// socket's remote address.
		if (agentIp == null) {
			agentIp = getRequest().getHeader("X-Forwarded-For");
			if (agentIp == null)
				agentIp = getRequest().getRemoteAddr();
		}

		// Server token, IP, heartbeat interval and agent token are filled in before any check, so
		// a result attached as an AccessDeniedException payload still carries them.
		ConnectResult result = new ConnectResult();

		result.setServerToken(Bootstrap.serverToken);
		
		result.setAgentIp(agentIp);
		
		result.setHeartbeatInterval(AgentManager.instance.getHeartbeatInterval());
		
		String agentToken = getAgentToken();
		
		result.setAgentToken(agentToken);

		if (agentNodeId != null) {
			// The token is either an access token, or <user>:<password hash> for user agents
			if (agentToken.indexOf(':') == -1) {
				boolean authorized = false;
				
				Token token = CacheManager.instance.getToken(agentToken);
				if (token != null) {
					GridNode agent = AgentManager.instance.getBuildAgentByToken(token.getValue());
					// If a build agent is already registered with this token, only accept the connection 
					// when the agent ID matches, or the agent IP and port match
					if (agent != null) {
						// && binds tighter than ||, so this reads: same node ID, or both same IP
						// and same port.
						if (agent.getId().equals(agentNodeId) || agent.getIp().equals(agentIp) && agent.getPort()==agentPort)
							authorized = true;
					} else {
						authorized = true;
					}
				}
				
				// An unauthorized caller is still refused if the server holds a token for its IP
				// and port, but that token is pushed to the agent first so it can retry with it;
				// the message says whether the push succeeded.
				if (!authorized) {
					// If the server holds a token for this agent address, push it to the agent so that 
					// it can re-authenticate with it
					RemotingProxyFactory factory = new RemotingProxyFactory(agentToken);
					
					String url;
					if (overSSL)
						url = "https://" + agentIp + ":" + agentPort;
					else
						url = "http://" + agentIp + ":" + agentPort;

					NodeService nodeService = factory.create(NodeService.class, url, "/service/node");
					
					// Looked up by address here, unlike the earlier lookup by token value, which
					// found nothing or matched another agent.
					token = CacheManager.instance.getToken(agentIp, agentPort);
					
					if (token != null) {
						AccessDeniedException ex;
						try {
							nodeService.updateAgentToken(token.getValue());
							ex = new AccessDeniedException("Access token has been sent to agent '" 
									+ agentIp + ":" + agentPort + "'. Now expecting re-authentication with the new access token.");
						} catch (Exception e) {
							logger.error("Error sending access token.", e);
							ex = new AccessDeniedException("Failed to send access token from server to agent '" 
									+ agentIp + ":" + agentPort + "'. Please make sure the agent is reporting the correct IP address and "
									+ "there is no firewall blocking connection from server to this agent.");
						}
						ex.setPayload(result);
						throw ex;
					} 
				} 
				
				// Reached only when no token is stored for this address either; the agent is
				// listed as unauthorized so an administrator can approve it.
				if (!authorized) {
					AgentManager.instance.unauthorizedAgentConnected(agentIp, agentPort, overSSL, agentHostName);
				
					AccessDeniedException ex = new AccessDeniedException("Build agent '" 
							+ agentHostName + ":" + agentPort + "' is not authorized to join the grid.\n" + 
							"Please follow below steps to authorize this agent:\n" +
							"1. Keep this agent running.\n" +
							"2. Login to QuickBuild as administrator and switch to menu 'Grid/Unauthorized Nodes'.\n" +
							"3. Select the agent from there and click the authorize button.");
					ex.setPayload(result);
					throw ex;
				}
				
				// Registration and token updates happen only when the caller's server token
				// matches this server's; otherwise the basic result is returned.
				if (Bootstrap.serverToken.equals(serverToken)) {
					CloudProfile cloudProfile;
					if (token.getCloudProfile() != null)
						cloudProfile = CacheManager.instance.getCloudProfile(token.getCloudProfile().getId());
					else
						cloudProfile = null;
					// Tokens bound to a cloud profile but without a node launch are ignored here. Test tokens 
					// of a cloud profile have their node information saved into the profile, and the node is terminated.
					if (cloudProfile == null || token.getNodeLaunchId() != null) {
						// No cloud profile, or a profile with a launch ID and a non-test token,
						// registers the agent; a profile with a launch ID and a test token takes
						// the test branch below.
						if (cloudProfile == null || !token.isTest()) {
							AgentManager.instance.buildAgentActive(agentIp, agentPort, overSSL, agentNodeId, 
									agentHostName, agentToken, benchmark, cloudProfile, token.getNodeLaunchId());
							
							// When the reported IP, port or host name differs from the token's,
							// the token moves to the new address: another token bound there is
							// deleted first, then this token is saved with the new values.
							if (!agentIp.equals(token.getIp()) || token.getPort() != agentPort 
									|| !Objects.equals(token.getHostName(), agentHostName)) {
								Token existingToken = CacheManager.instance.getToken(agentIp, agentPort);
								if (existingToken != null && !existingToken.getId().equals(token.getId())) {
									// Reloaded by ID before deleting; if it is no longer stored,
									// nothing is deleted.
									existingToken = TokenManager.instance.get(existingToken.getId());
									if (existingToken != null)
										TokenManager.instance.delete(existingToken);
								}

								Token oldToken = TokenManager.instance.get(token.getId());
								
								// the cached token may no longer exist in the database, so create a new one 
								// with the cached attributes
								if (oldToken == null) {
									oldToken = new Token();
									oldToken.setValue(token.getValue());
									oldToken.setCloudProfile(token.getCloudProfile());
									oldToken.setNodeLaunchId(token.getNodeLaunchId());
									oldToken.setOfflineAlert(token.isOfflineAlert());
									oldToken.setTest(token.isTest());
								}
								oldToken.setHostName(agentHostName);
								oldToken.setIp(agentIp);
								oldToken.setPort(agentPort);
								TokenManager.instance.save(oldToken);								
							}
						} else {
							// Node characteristics are collected only when this token is the
							// profile's current test token; the profile is reloaded before saving,
							// and its test info is checked again on the reloaded copy.
							if (cloudProfile.getTestInfo() != null && cloudProfile.getTestInfo().getTestToken().equals(token.getValue())) {
								// this is cloud profile testing, we check and save system and user attributes if possible
								logger.info("Retrieving system and user attributes from cloud profile testing node '{}'...", agentHostName + ":" + agentPort);
	
								RemotingProxyFactory factory = new RemotingProxyFactory(agentToken);
	
								String url;
								if (overSSL)
									url = "https://" + agentIp + ":" + agentPort;
								else
									url = "http://" + agentIp + ":" + agentPort;
	
								NodeService nodeService = factory.create(NodeService.class, url, "/service/node");
	
								NodeCharacteristics nodeCharacteristics = nodeService.getNodeCharacteristics();
	
								cloudProfile = CloudProfileManager.instance.load(cloudProfile.getId());
								
								if (cloudProfile.getTestInfo() != null) {
									cloudProfile.getTestInfo().setErrorMessage(null);
									cloudProfile.getTestInfo().setNodeCharacteristics(nodeCharacteristics);
									cloudProfile.getTestInfo().setNodeBenchmark(benchmark);
									cloudProfile.getTestInfo().setNodeOverSSL(overSSL);
									CloudProfileManager.instance.save(cloudProfile);
								}
							}
							
							// In this branch the node is terminated and its token deleted even
							// when no characteristics were collected.
							logger.info("Terminating test launched node (profile: {}, address: {}, launch id: {})...", cloudProfile.getName(), 
									agentHostName + ":" + agentPort, token.getNodeLaunchId());

							cloudProfile.getNodeLauncher().terminateNode(token.getNodeLaunchId());
							
							// remove token created specifically for test purpose
							TokenManager.instance.delete(TokenManager.instance.load(token.getId()));
						}
					}
				}
			} else {
				// user agent authenticating with <user>:<password hash>
				String userName = StringUtils.substringBefore(agentToken, ":");
				// The credential is split at the colon into user name and password hash.
				User user = CacheManager.instance.getUser(userName);
				if (user == null)
					throw new AuthenticationException("User '" + userName + "' does not exist.");
				String passwordHash = StringUtils.substringAfter(agentToken, ":");
				if (!passwordMatches(user, passwordHash)) 
					throw new AuthenticationException("Password incorrect for user '" + userName + "'.");
				// Checks run in order (unknown user, wrong hash, missing agent permission), and
				// each fails with its own exception.
				if (!CacheManager.instance.isAgentAllowed(user))
					throw new AccessDeniedException("User '" + user.getName() 
							+ "' does not have permission to connect user agent.");
				
				if (Bootstrap.serverToken.equals(serverToken))
					AgentManager.instance.userAgentActive(user, agentIp, agentPort, overSSL, agentNodeId, agentHostName, agentToken, benchmark);
			}
		} else if (agentHostName == null && agentToken.indexOf(':') == -1) {
			Token token = CacheManager.instance.getToken(agentToken);
			if (token != null) {
				if (token.getIp() != null && !token.getIp().equals("0.0.0.0"))
					result.setAgentIp(token.getIp());
				int accessPort = token.getPort();
				if (accessPort == 0)
					accessPort = agentPort;
				// A null stored SSL flag takes the caller's flag; with port 8811 and no SSL, the
				// session token becomes '8811:false'.
				Boolean accessOverSSL = token.getOverSSL();
				if (accessOverSSL == null)
					accessOverSSL = overSSL;
				// send a session token consisting of port and over ssl option
				result.setSessionToken(accessPort + ":" + accessOverSSL);
			}
		}
		
		return result;
	}

	@Override
	public void disconnect(int agentPort, String agentIp) {
		// Resolves the caller's address the same way connect does.
		if (agentIp == null) {
			agentIp = getRequest().getHeader("X-Forwarded-For");
			if (agentIp == null)
				agentIp = getRequest().getRemoteAddr();
		}
		
		String agentToken = getAgentToken();
		// A plain token may stop only the build agent stored at this address under that same
		// token, and an unknown address is dropped from the unauthorized list. A user:hash
		// credential stops that user's agent only when every check passes, and does nothing
		// otherwise.
		if (agentToken.indexOf(':') == -1) {
			Token token = CacheManager.instance.getToken(agentIp, agentPort);
			if (token != null) {
				if (!token.getValue().equals(agentToken)) 
					throw new AccessDeniedException("Can not disconnect other agents.");
				else 
					AgentManager.instance.buildAgentStopped(agentIp, agentPort);
			} else {
				AgentManager.instance.unauthorizedAgentDisconnected(agentIp, agentPort);
			}
		} else {
			User user = CacheManager.instance.getUser(StringUtils.substringBefore(agentToken, ":"));
			String passwordHash = StringUtils.substringAfter(agentToken, ":");
			if (user != null && passwordMatches(user, passwordHash) && CacheManager.instance.isAgentAllowed(user))
				AgentManager.instance.userAgentStopped(user);
		}
	}

	@Override
	public Map<String, Long> getFiles(String dir, String suffix) {
		// Maps the name of each regular file directly inside an allowed install subdirectory to
		// its size in bytes, optionally filtered by name suffix; subdirectories are skipped.
		boolean found = false;
		for (String each: ALLOWED_DIRS) {
			if (dir.startsWith(each)) 
				found = true;
		}
		
		if (!found || dir.contains(".."))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		Map<String, Long> fileSizes = new HashMap<String, Long>();
		File[] files = new File(Bootstrap.installDir, dir).listFiles();
		// listFiles returns null when the path is not a readable directory, which yields an empty
		// map.
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				if (files[i].isFile() && (suffix == null || files[i].getName().endsWith(suffix)))
					fileSizes.put(files[i].getName(), files[i].length());
			}
		}
		return fileSizes;
	}
	
}
