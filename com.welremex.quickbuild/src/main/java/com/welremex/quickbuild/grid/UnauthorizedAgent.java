/*
 * Embeddable, serializable record of a build agent identified by IP and port. It also holds the
 * host name, the SSL flag and the time of the last pulse, and its getters are annotated for script
 * access.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embeddable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Embeddable
public class UnauthorizedAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ip;
	
	private int port;
	
	private boolean overSSL;
	
	private String hostName;
	
	private Date lastPulse;
	
	/**
	 * lastPulse is set to the construction time.
	 */
	public UnauthorizedAgent(String ip, int port, boolean overSSL, String hostName) {
		this.ip = ip;
		this.port = port;
		this.overSSL = overSSL;
		this.hostName = hostName;
		this.lastPulse = new Date();
	}
	
	@ScriptApi("Get IP address of the build agent.")
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@ScriptApi("Get port number of the build agent.")
	public int getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
	
	@ScriptApi("Is over SSL?")
	public boolean isOverSSL() {
		return overSSL;
	}

	public void setOverSSL(boolean overSSL) {
		this.overSSL = overSSL;
	}

	@ScriptApi("Get host name of the build agent.")
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Date getLastPulse() {
		return lastPulse;
	}

	public void setLastPulse(Date lastPulse) {
		this.lastPulse = lastPulse;
	}
	
	/**
	 * Built from the host name, not the IP: host name build1 and port 8811 give build1:8811.
	 */
	@ScriptApi("Get address of the build agent.")
	public String getAddress() {
		return hostName + ":" + port;
	}
	
	/**
	 * Only ip and port take part, matching equals, so records that differ only in host name, SSL
	 * flag or last pulse are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37). 
				append(ip).
				append(port).
				toHashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UnauthorizedAgent))
			return false;
		
		UnauthorizedAgent otherAgent = (UnauthorizedAgent) other;
		
		return new EqualsBuilder().append(ip, otherAgent.getIp())
				.append(port, otherAgent.getPort())
				.isEquals();
	}

}
