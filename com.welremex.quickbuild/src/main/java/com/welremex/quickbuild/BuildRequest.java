/*
 * Holds the serializable state of one build request: target configuration, variables, trigger and
 * upstream links, requester, priority and a volatile status and wait reason that other threads
 * read while the request is processed. Identity is the id alone, so equals and hashCode treat a
 * clone as the same request. The thread processing the request registers through setThread, and
 * cancel interrupts it; both synchronize on the request. Several collections are created lazily by
 * their getters, so callers can add to them directly.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.repositorysupport.ShortBranch;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildRequest implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(BuildRequest.class);
	
	/**
	 * The field initializer below sets each new request to WAITING_PROCESS.
	 */
	public enum Status {
		WAITING_PROCESS, 
		WAITING_NODE, 
		CHECKING_BUILD_CONDITION, 
		RUNNING_BUILD, 
		COLLECTING_BUILD_METRICS, 
		SENDING_BUILD_NOTIFICATIONS, 
		AGGREGATING_METRICS
	};
	
	private Long configurationId;
	
	private boolean respectBuildCondition;
	
	private Set<Long> triggerDependencies;
	
	private ShortBranch shortBranch;
	
	private Map<String, String> variables;
	
	private PromotionSource promotionSource;
	
	private Set<String> upstreamRequestIds;
	
	private Long upstreamConfigurationId;
	
	private Long dependencyBuildId;
	
	private Set<String> fileInputVarNames;
	
	// used to display list of nodes being selecting by this line
	private transient Set<String> waitingNodes;
	
	// used to display reason why this line is being blocked
	private transient volatile String waitReason;

	private String id;

	private String initialRequestId;
	
	private Integer priority;
	
	/**
	 * Volatile, so a date set by one thread is visible to others that read it without locking.
	 */
	private volatile Date requestDate;

	private Long requesterId;
	
	private Long cancellerId;
	
	private Boolean scheduled;
	
	private Build build;

	// keeps track of most recent status about this line
	private volatile Status status = Status.WAITING_PROCESS;
	
	/**
	 * Not serialized. It is read and written only under this request's monitor, in setThread,
	 * getThread and cancel.
	 */
	private transient Thread thread;
	
	@ScriptApi("Get identifier of this build request.")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ScriptApi("Get status of this build request.")
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
	@ScriptApi("Get identifier of the configuration against which build is requested.")
	public Long getConfigurationId() {
		return configurationId;
	}

	public ShortBranch getShortBranch() {
		return shortBranch;
	}

	public void setShortBranch(ShortBranch shortBranch) {
		this.shortBranch = shortBranch;
	}

	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	@ScriptApi("Get promotion source. Null if the build process is not a promotion.")
	public PromotionSource getPromotionSource() {
		return promotionSource;
	}

	public void setPromotionSource(PromotionSource promotionSource) {
		this.promotionSource = promotionSource;
	}

	@ScriptApi("Whether or not respect build condition.")
	public boolean isRespectBuildCondition() {
		return respectBuildCondition;
	}

	@ScriptApi("Specify whether or not to respect build condition.")
	public void setRespectBuildCondition(boolean respectBuildCondition) {
		this.respectBuildCondition = respectBuildCondition;
	}

	/**
	 * The getter creates the map on first use and returns the live field, so entries callers add
	 * belong to this request. The other lazy getters follow the same rule.
	 */
	public Map<String, String> getVariables() {
		if (variables == null)
			variables = new HashMap<>();
		return variables;
	}

	public Set<Long> getTriggerDependencies() {
		if (triggerDependencies == null)
			triggerDependencies = new HashSet<>();
		return triggerDependencies;
	}

	public String getInitialRequestId() {
		return initialRequestId;
	}

	public void setInitialRequestId(String initialRequestId) {
		this.initialRequestId = initialRequestId;
	}

	public Set<String> getUpstreamRequestIds() {
		if (upstreamRequestIds == null)
			upstreamRequestIds = new HashSet<>();
		return upstreamRequestIds;
	}

	public Set<String> getFileInputVarNames() {
		if (fileInputVarNames == null)
			fileInputVarNames = new HashSet<>();
		return fileInputVarNames;
	}

	public Build getBuild() {
		return build;
	}

	public void setBuild(Build build) {
		this.build = build;
	}

	@ScriptApi("Get priority of the build request.")
	public Integer getPriority() {
		return priority;
	}

	@ScriptApi("Specify priority of the build request.")
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	
	@ScriptApi("Get request date of this build request.")
	public Date getRequestDate() {
		return requestDate;
	}

	@ScriptApi("Set request date of this build request.")
	public void setRequestDate(Date scheduleDate) {
		this.requestDate = scheduleDate;
	}

	@ScriptApi("Get identifier of the user who requested the build. Null for anonymous user "
			+ "or build scheduler.")
	public Long getRequesterId() {
		return requesterId;
	}

	public void setRequesterId(Long requesterId) {
		this.requesterId = requesterId;
	}

	@ScriptApi("Get identifier of the user who cancelled the build. Null for anonymous user.")
	public Long getCancellerId() {
		return cancellerId;
	}

	public void setCancellerId(Long cancellerId) {
		this.cancellerId = cancellerId;
	}

	/**
	 * getRequesterName unboxes this value, so it needs scheduled to have been set first.
	 */
	@ScriptApi("Whether or not this is a scheduled build.")
	public Boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(Boolean scheduled) {
		this.scheduled = scheduled;
	}

	public Long getUpstreamConfigurationId() {
		return upstreamConfigurationId;
	}

	public void setUpstreamConfigurationId(Long upstreamConfigurationId) {
		this.upstreamConfigurationId = upstreamConfigurationId;
	}

	@ScriptApi("Get display name of the user who requested the build.")
	public String getRequesterName() {
		// Scheduled is checked first, so a scheduled request reads "Scheduler" even when a
		// requester id is set. A null id gives "System". Otherwise the user is loaded; for
		// example, name "dev1" with full name "Dev One" gives "dev1 (Dev One)".
		if (isScheduled()) {
			return "Scheduler";
		} else if (getRequesterId() == null) {
			return "System";
		} else {
			User requester = Quickbuild.getInstance(UserManager.class).load(getRequesterId());
			if (requester.getFullName() != null) 
				return requester.getName() + " (" + requester.getFullName() + ")";
			else
				return requester.getName();
		}
	}

	public synchronized void setThread(Thread thread) {
		this.thread = thread;
		// Thread.interrupted() acts on the calling thread, not the stored one. It therefore clears
		// a pending cancel interrupt only when the processing thread unregisters itself.
		if (thread == null) {
			// clear interrupted status for subsequent lines reusing current thread
			Thread.interrupted();
		}
	}
	
	public Set<String> getWaitingNodes() {
		if (waitingNodes == null)
			waitingNodes = new HashSet<>();
		return waitingNodes;
	}
	
	public String getWaitReason() {
		return waitReason;
	}
	
	public void setWaitReason(String waitReason) {
		this.waitReason = waitReason;
	}

	public Long getDependencyBuildId() {
		return dependencyBuildId;
	}

	public void setDependencyBuildId(Long dependencyBuildId) {
		this.dependencyBuildId = dependencyBuildId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		
		if (!(other instanceof BuildRequest))
			return false;
		
		BuildRequest otherRequest = (BuildRequest) other;
		// Only ids are compared. EqualsBuilder treats two null ids as equal, so two requests
		// without ids are equal.
		return new EqualsBuilder()
				.append(getId(), otherRequest.getId())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder needs odd seed and multiplier numbers. The hash depends on the id only,
		// which keeps it consistent with equals.
		return new HashCodeBuilder(17, 37)
				.append(getId())
				.toHashCode();
	}

	/**
	 * Nothing happens when no thread is registered. At trace level, a new Throwable is logged so
	 * the stack shows who requested the interrupt.
	 */
	public synchronized void cancel() {
		if (thread != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Stack trace while interrupting thread '" + thread + "'", new Throwable());
			}
			thread.interrupt();
		}
	}
	
	public synchronized Thread getThread() {
		return thread;
	}
	
	@Override
	public BuildRequest clone() {
		// The copy is built by hand rather than through super.clone. Fields not assigned here,
		// such as build, thread, shortBranch, initialRequestId, triggerDependencies and
		// fileInputVarNames, stay at their defaults in the copy.
		BuildRequest clone = new BuildRequest();
		clone.cancellerId = cancellerId;
		clone.configurationId = configurationId;
		clone.id = id;
		clone.priority = priority;
		clone.promotionSource = promotionSource;
		clone.requestDate = requestDate;
		clone.requesterId = requesterId;
		clone.dependencyBuildId = dependencyBuildId;
		clone.respectBuildCondition = respectBuildCondition;
		clone.upstreamConfigurationId = upstreamConfigurationId;
		clone.scheduled = scheduled;
		clone.waitReason = waitReason;
		clone.status = status;
		// The variables map is shared by reference, so an entry added through either request's
		// getVariables shows in both. If the original's map is still null, each request later
		// creates its own.
		clone.variables = variables;
		// Upstream ids get a new set, so later additions to one request do not reach the other.
		if (upstreamRequestIds != null)
			clone.upstreamRequestIds = new HashSet<String>(upstreamRequestIds);
		return clone;
	}
}
