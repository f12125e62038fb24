/*
 * Persistent, second-level-cached record of a grid token that a build agent uses to reach the
 * grid. It holds the token value, the agent's host name, ip and port, SSL and test flags, a node
 * launch id, an optional cloud profile, an offline-alert flag, and the last time and reason the
 * token was used. Identity rests on the token value alone, which is unique and non-null in the
 * table.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi("This class represents assigned grid token which can be used by build agent to access grid.")
public class Token extends AbstractEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sole key of equals and hashCode, so changing it while the token sits in a HashSet or is a
	 * HashMap key strands the entry.
	 */
	@Column(unique=true, nullable=false)
	private String value;
	
	private String ip;
	
	private int port;
	
	/**
	 * Boxed Boolean, so unlike the primitive flags it can be null as well as true or false.
	 */
	private Boolean overSSL;
	
	private boolean test;
	
	private String nodeLaunchId;
	
	/**
	 * Both last-used fields are volatile so other threads see new writes without locking, but each
	 * is set separately, so a reader can pair a date with a reason from a different update.
	 */
	@Type(type="com.welremex.quickbuild.persistence.DateType")
	private volatile Date lastUsedDate;
	
	private volatile String lastUsedReason;
	
	/**
	 * Loaded eagerly with a separate select; the join column is nullable, so a token may have no
	 * cloud profile.
	 */
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=true)
    @Index(name="IFK_TOKEN_PROFILE")
    @ForeignKey(name="FK_TOKEN_PROFILE")
	private CloudProfile cloudProfile;
	
	@Column(nullable=false)
	private String hostName;
	
	/**
	 * New instances start with offline alerts on.
	 */
	private boolean offlineAlert = true;
	
	@ScriptApi("Get value of this token.")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@ScriptApi("Get ip address associated with this token. Null if there is no ip associated with this token.")
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Boolean getOverSSL() {
		return overSSL;
	}

	public void setOverSSL(Boolean overSSL) {
		this.overSSL = overSSL;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public CloudProfile getCloudProfile() {
		return cloudProfile;
	}

	public void setCloudProfile(CloudProfile cloudProfile) {
		this.cloudProfile = cloudProfile;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	 * Uses hostName, not ip: host "agent1" and port 8811 give "agent1:8811"; an unset port gives
	 * "agent1:0".
	 */
	public String getAddress() {
		return getHostName() + ":" + port;
	}

	public String getNodeLaunchId() {
		return nodeLaunchId;
	}

	public void setNodeLaunchId(String nodeLaunchId) {
		this.nodeLaunchId = nodeLaunchId;
	}

	public boolean isOfflineAlert() {
		return offlineAlert;
	}

	public void setOfflineAlert(boolean offlineAlert) {
		this.offlineAlert = offlineAlert;
	}

	public Date getLastUsedDate() {
		return lastUsedDate;
	}

	public void setLastUsedDate(Date lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
	}

	public String getLastUsedReason() {
		return lastUsedReason;
	}

	public void setLastUsedReason(String lastUsedReason) {
		this.lastUsedReason = lastUsedReason;
	}

	@Override
	public boolean equals(Object other) {
		// A null argument fails this instanceof test, so equals(null) returns false.
		if (!(other instanceof Token))
			return false;
		
		if (this == other)
			return true;
		
		Token otherToken = (Token) other;
		// Two tokens with the same value are equal whatever their other fields; EqualsBuilder also
		// treats two null values as equal.
		return new EqualsBuilder()
			.append(value, otherToken.getValue())
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Hashes only the value, matching equals.
		return new HashCodeBuilder(17, 37).
				append(getValue()).
				toHashCode();
	}
}
