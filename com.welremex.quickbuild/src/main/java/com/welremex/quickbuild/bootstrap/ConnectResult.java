/*
 * Serializable bean carrying what ConnectService.connect returns: agent IP, agent, session and
 * server tokens, and a heartbeat interval, each reached through a plain getter and setter.
 */
package com.welremex.quickbuild.bootstrap;

import java.io.Serializable;

public class ConnectResult implements Serializable {

	/**
	 * Changing this id makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String agentIp;
	
	private String agentToken;
	
	private String sessionToken;
	
	private String serverToken;
	
	/**
	 * An int, so it reads 0 until setHeartbeatInterval is called.
	 */
	private int heartbeatInterval;

	public String getAgentIp() {
		return agentIp;
	}

	public void setAgentIp(String agentIp) {
		this.agentIp = agentIp;
	}

	public String getAgentToken() {
		return agentToken;
	}

	public void setAgentToken(String agentToken) {
		this.agentToken = agentToken;
	}
	
	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	public String getServerToken() {
		return serverToken;
	}

	public void setServerToken(String serverToken) {
		this.serverToken = serverToken;
	}

	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}
	
}
