/*
 * Immutable result of a node launch: a required launch id plus an optional address, port and SSL
 * flag for reaching the node.
 */
package com.welremex.quickbuild.grid.cloud;

import javax.annotation.Nullable;

public class LaunchResult {

	private final String launchId;
	
	private final String ip;
	
	private final int port;
	
	private final Boolean overSSL;
	
	public LaunchResult(String launchId, @Nullable String ip, int port, @Nullable Boolean overSSL) {
		this.launchId = launchId;
		this.ip = ip;
		this.port = port;
		this.overSSL = overSSL;
	}

	/**
	 * Id-only result: ip and overSSL stay null and port is 0.
	 */
	public LaunchResult(String launchId) {
		this(launchId, null, 0, null);
	}

	public String getLaunchId() {
		return launchId;
	}

	@Nullable
	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Nullable
	public Boolean getOverSSL() {
		return overSSL;
	}
	
}
