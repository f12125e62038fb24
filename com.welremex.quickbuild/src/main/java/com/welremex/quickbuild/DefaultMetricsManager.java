/*
 * Keeps a snapshot of build-queue and resource metrics and forwards per-event timings and counts
 * to the shared BuildMeasurements and WebMeasurements objects. prepare() rebuilds the snapshot: it
 * walks the build engine's requests, sorts each by status, tallies running and waiting steps, and
 * counts requests and steps per node address. It then sets each resource's usage by running steps
 * against the counts from the cache manager to get free amounts. prepare() and every snapshot
 * getter are synchronized on this instance, so a reader never sees a half-rebuilt snapshot. Until
 * prepare() first runs, every total is zero and every map is empty.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.BuildRequest.Status;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.measurement.BuildMeasurements;
import com.welremex.quickbuild.measurement.WebMeasurements;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.stepsupport.StepRuntime;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultMetricsManager implements MetricsManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMetricsManager.class);
    
    @Inject
    private BuildEngine buildEngine;
    
    @Inject
    private Grid grid;
    
    @Inject
    private CacheManager cacheManager;
    
	/**
	 * Counts requests in a server-side status or in CHECKING_BUILD_CONDITION or RUNNING_BUILD,
	 * whether or not they can be tied to a node.
	 */
	private long totalProcessingBuildRequests;

	private long totalWaitingBuildRequests;

	private long totalRunningSteps;

	private long totalWaitingSteps;

	/**
	 * Keyed by node address. Server-side statuses count on the server node, and running ones count
	 * on the node of their "master" step.
	 */
	private Map<String, Long> processingBuildRequestsByNode = new HashMap<>();

	private Map<String, Long> runningStepsByNode = new HashMap<>();

	/**
	 * Sum of the resource amounts held by running steps. After prepare() it has exactly the same
	 * keys as freeResourcesByName.
	 */
	private Map<String, Long> usedResourcesByName = new HashMap<>();

	/**
	 * The resource's configured count minus its used amount, floored at zero.
	 */
	private Map<String, Long> freeResourcesByName = new HashMap<>();

	@Override
	public synchronized long getTotalProcessingBuildRequests() {
		return totalProcessingBuildRequests;
	}

	@Override
	public synchronized long getTotalWaitingBuildRequests() {
		return totalWaitingBuildRequests;
	}

	@Override
	public synchronized long getTotalRunningSteps() {
		return totalRunningSteps;
	}

	@Override
	public synchronized long getTotalWaitingSteps() {
		return totalWaitingSteps;
	}

	/**
	 * Returns a copy, so callers can change or iterate it outside the lock without touching the
	 * snapshot.
	 */
	@Override
	public synchronized Map<String, Long> getProcessingBuildRequestsByNode() {
		return new HashMap<>(processingBuildRequestsByNode);
	}

	@Override
	public synchronized Map<String, Long> getRunningStepsByNode() {
		return new HashMap<>(runningStepsByNode);
	}

	@Override
	public synchronized Map<String, Long> getUsedResourcesByName() {
		return new HashMap<>(usedResourcesByName);
	}

	@Override
	public synchronized Map<String, Long> getFreeResourcesByName() {
		return new HashMap<>(freeResourcesByName);
	}
	
	@Override
	public synchronized void prepare() {
		String serverNodeAddress = grid.getServerNode().getAddress();
		
        // Every figure is reset first, so repeated calls replace the values instead of adding to
        // them.
        totalProcessingBuildRequests = 0;
        
        totalWaitingBuildRequests = 0;
        
        totalRunningSteps = 0;
        
        totalWaitingSteps = 0;
        
        processingBuildRequestsByNode.clear();
        
        runningStepsByNode.clear();
        
        usedResourcesByName.clear();
        
        freeResourcesByName.clear();
        
        Long count;
        
		for (BuildRequest request: buildEngine.getBuildRequests(null)) {
			Status status = request.getStatus();
			String processingNodeAddress = null;
			// Requests in these statuses are counted as processing on the server node itself.
			if (status == Status.AGGREGATING_METRICS 
					|| status == Status.COLLECTING_BUILD_METRICS 
					|| status == Status.SENDING_BUILD_NOTIFICATIONS) {
				totalProcessingBuildRequests++;
				processingNodeAddress = serverNodeAddress;
			} else if (status == Status.CHECKING_BUILD_CONDITION 
					|| status == Status.RUNNING_BUILD) {
				// Requests in these statuses are attributed to the node of their "master" step. If
				// there is no such step, the request still counts in the total but not in any
				// node.
				totalProcessingBuildRequests++;
				for (Map.Entry<String, StepRuntime> entry: request.getBuild().getStepRuntimes().entrySet()) {
					// Only running steps count toward per-node step counts and resource usage.
					if (entry.getValue().getStatus() == StepRuntime.Status.RUNNING) {
						totalRunningSteps++;
						
						String nodeAddress = entry.getValue().getNodeAddress();
						// A running step without a node address still counts in totalRunningSteps
						// but not in the per-node map.
						if (nodeAddress != null) {
							count = runningStepsByNode.get(nodeAddress);
							if (count == null) 
								count = 1L;
							else
								count += 1;
							runningStepsByNode.put(nodeAddress, count);
						}
						
						// Amounts add up across steps and requests. For example, steps holding
						// {"cpu":2} and {"cpu":1} give a used "cpu" of 3.
						for (Map.Entry<String, Integer> resourceEntry: entry.getValue().getResources().entrySet()) {
							count = usedResourcesByName.get(resourceEntry.getKey());
							if (count != null)
								count += resourceEntry.getValue();
							else 
								count = Long.valueOf(resourceEntry.getValue());
							usedResourcesByName.put(resourceEntry.getKey(), count);
						}
					}
					// Waiting steps only add to the total. They hold no resources and have no node
					// here.
					if (entry.getValue().getStatus() == StepRuntime.Status.WAITING) {
						totalWaitingSteps++;
					}
					// If the master step's node address is null, the request is not attributed to
					// any node.
					if (entry.getKey().equals("master")) {
						processingNodeAddress = entry.getValue().getNodeAddress();
					}
				}
			} else if (status == Status.WAITING_NODE) {
				// Requests waiting for a node are counted but not attributed to a node.
				totalWaitingBuildRequests++;
			}
			
			// This is null for WAITING_NODE requests, for statuses not listed above, and for
			// running requests without a master node.
			if (processingNodeAddress != null) {
				count = processingBuildRequestsByNode.get(processingNodeAddress);
				if (count == null) 
					count = 1L;
				else
					count += 1;
				processingBuildRequestsByNode.put(processingNodeAddress, count);
			}
		}
		
		// Every configured resource gets a used entry, zero when no running step holds it. For
		// example, a count of 4 with 6 used gives free 0 rather than -2.
		for (Resource resource: cacheManager.getResources()) {
			count = usedResourcesByName.get(resource.getName());
			if (count == null) {
				count = 0L;
				usedResourcesByName.put(resource.getName(), count);
			}
			long freeCount = resource.getCount() - count;
			if (freeCount < 0)
				freeCount = 0;
			freeResourcesByName.put(resource.getName(), freeCount);
		}

		// Drops usage for resource names that are not among the cache manager's resources, so both
		// resource maps end up with the same keys.
		for (Iterator<String> it = usedResourcesByName.keySet().iterator(); it.hasNext();) {
			if (!freeResourcesByName.containsKey(it.next()))
				it.remove();
		}
		// The guard skips building the strings when trace is off. The getters re-enter this
		// instance's lock, which this thread already holds.
		if (logger.isTraceEnabled()) {
			logger.trace("*************************** BEGIN BUILD METRICS *************************");
			logger.trace("totalProcessingBuildRequests: " + getTotalProcessingBuildRequests());
			logger.trace("totalWaitingBuildRequests: " + getTotalWaitingBuildRequests());
			logger.trace("totalRunningSteps: " + getTotalRunningSteps());
			logger.trace("totalWaitingSteps: " + getTotalWaitingSteps());
			logger.trace("processingBuildRequestsByNode: " + getProcessingBuildRequestsByNode());
			logger.trace("runningStepsByNode: " + getRunningStepsByNode());
			logger.trace("usedResourcesByName: " + getUsedResourcesByName());
			logger.trace("freeResourcesByName: " + getFreeResourcesByName());
			logger.trace("*************************** END BUILD METRICS *************************");
		}
	}

	/**
	 * Every finished build adds to the build counter and both timers. Only unsuccessful builds
	 * also add to the failure counter.
	 */
	@Override
	public void buildFinished(Build build) {
		BuildMeasurements.INSTANCE.getBuildsCounter().inc();
		if (!build.isSuccessful())
			BuildMeasurements.INSTANCE.getBuildsFailedCounter().inc();
		// The build and wait durations are recorded as milliseconds.
		BuildMeasurements.INSTANCE.getBuildsTimer().update(build.getDuration(), TimeUnit.MILLISECONDS);
		BuildMeasurements.INSTANCE.getBuildsWaitingTimer().update(build.getWaitDuration(), TimeUnit.MILLISECONDS);
	}

	@Override
	public void webRequestProcessed(Long duration) {
		// The web, REST, RPC, download and upload methods each feed one timer, and each reads its
		// duration as milliseconds.
		WebMeasurements.INSTANCE.getUiTimer().update(duration, TimeUnit.MILLISECONDS);
	}

	@Override
	public void restRequestProcessed(Long duration) {
		WebMeasurements.INSTANCE.getRestTimer().update(duration, TimeUnit.MILLISECONDS);
	}

	@Override
	public void rpcRequestProcessed(Long duration) {
		WebMeasurements.INSTANCE.getRpcTimer().update(duration, TimeUnit.MILLISECONDS);
	}

	@Override
	public void downloadRequestProcessed(Long duration) {
		WebMeasurements.INSTANCE.getDownloadTimer().update(duration, TimeUnit.MILLISECONDS);
	}

	@Override
	public void uploadRequestProcessed(Long duration) {
		WebMeasurements.INSTANCE.getUploadTimer().update(duration, TimeUnit.MILLISECONDS);
	}

	@Override
	public void buildRequestProcessed() {
		BuildMeasurements.INSTANCE.getProcessedRequestsCounter().inc();
	}

	@Override
	public void buildRequestSubmitted() {
		BuildMeasurements.INSTANCE.getSubmittedRequestsCounter().inc();
	}
	
	static class RequestInfo {
		private Date date;
		private boolean successful;
		private Long duration;
		private Long waitDuration;
		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}
		public boolean isSuccessful() {
			return successful;
		}
		public void setSuccessful(boolean successful) {
			this.successful = successful;
		}
		public Long getDuration() {
			return duration;
		}
		public void setDuration(Long duration) {
			this.duration = duration;
		}
		public Long getWaitDuration() {
			return waitDuration;
		}
		public void setWaitDuration(Long waitDuration) {
			this.waitDuration = waitDuration;
		}
	}

}
