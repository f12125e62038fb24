/*
 * Collects build activity on the server as measurement records. These cover build and request
 * counts since the previous call, the success rate, average build and waiting durations, current
 * processing and waiting totals, free and used resources by name, and processing requests and
 * running steps per node. get reads and then resets the shared counters and timers, so each call
 * reports the interval since the last one. Records built from per-node maps use the node key as
 * their source; all others use this server's id.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import static com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder.of;
import static com.welremex.quickbuild.plugin.report.engine.util.MathUtils.divide;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.measurement.BuildMeasurements;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildRequestMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildsMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.ResourceMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.StepMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Timer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Threadsafe.
 */
class BuildMetricsSupplier implements MeasurementSupplier {

	static final Logger LOG = LoggerFactory.getLogger(BuildMetricsSupplier.class);
	
    final String serverId;
    
	final MetricsManager metricsManager;
	
	/**
	 * Serializes get, so the read-then-reset of the shared counters and timers happens as one step
	 * per call.
	 */
	final Lock lock = new ReentrantLock();
	
	@Inject
	BuildMetricsSupplier(
			MetricsManager metricsManager, 
			@NodeId String nodeId) {
		this.metricsManager = metricsManager;
		this.serverId = nodeId;
	}
	
	@Override
	public String getId() {
		return "builds";
	}

	@Override
	public String getName() {
		return "Build Metrics";
	}

	@Override
	public List<MeasurementData> get() {
		// Only the server reports these. Other nodes, and a disabled build flag, both return an
		// empty list without touching the counters.
		if (!Bootstrap.isServer())
			return Collections.emptyList();
		
		if (!PluginSetting.get().isBuildMeasurementsEnabled())
			return Collections.emptyList();
		
		lock.lock();
		try {
			List<MeasurementData> list = Lists.newArrayList();
			
			long timestamp = System.currentTimeMillis();
			
			// Decrementing by the value read, rather than clearing, keeps any increments that land
			// between count() and dec(). Example: count() returns 5, two more builds finish, and
			// dec(5) leaves 2 for the next call. A negative count is clamped to 0, so nothing is
			// decremented.
			Counter counter = BuildMeasurements.INSTANCE.getBuildsCounter();
			long builds = Math.max(0, counter.count());
			list.add(of(timestamp, serverId, BuildsMetricGroup.TOTALS.getMetricName(), builds));
			counter.dec(builds);

			counter = BuildMeasurements.INSTANCE.getBuildsFailedCounter();
			long failed = Math.max(0, counter.count());
			list.add(of(timestamp, serverId, BuildsMetricGroup.FAILED.getMetricName(), failed));
			counter.dec(failed);

			// Success rate from the counts just read: 10 builds with 2 failed passes 8 and 10 to
			// divide; a zero build count is left for divide to handle.
			list.add(of(timestamp, serverId, BuildsMetricGroup.SUCCESSFUL_RATE.getMetricName(), 
					divide(builds - failed, builds)));
			
			// Each timer is read for its mean and then cleared, so every average covers only the
			// samples recorded since the previous call.
			Timer buildDuration = BuildMeasurements.INSTANCE.getBuildsTimer();
			list.add(of(timestamp, serverId, BuildsMetricGroup.AVERAGE_DURATION.getMetricName(), 
					buildDuration.mean()));
			buildDuration.clear();
			
			Timer waiting = BuildMeasurements.INSTANCE.getBuildsWaitingTimer();
			list.add(of(timestamp, serverId, BuildsMetricGroup.AVERAGE_WAITING_DURATION.getMetricName(), 
					waiting.mean()));
			waiting.clear();
			
			Counter requestsCounter = BuildMeasurements.INSTANCE.getProcessedRequestsCounter();
			long requests = Math.max(0, requestsCounter.count());
			list.add(of(timestamp, serverId, BuildRequestMetricGroup.PROCESSED_TOTAL.getMetricName(), requests));
			requestsCounter.dec(requests);
			
			Counter submittedCounter = BuildMeasurements.INSTANCE.getSubmittedRequestsCounter();
			long submitted = Math.max(0, submittedCounter.count());
			list.add(of(timestamp, serverId, BuildRequestMetricGroup.SUBMITTED_REQUESTS.getMetricName(), submitted));
			submittedCounter.dec(submitted);
			
			// prepare is called before the totals and maps below are read. Unlike the counters
			// above, these values are only read here, never reset.
			metricsManager.prepare();
			
			long count = Math.max(0, metricsManager.getTotalProcessingBuildRequests());
			list.add(of(timestamp, serverId, BuildRequestMetricGroup.PROCESSINGS_TOTAL.getMetricName(), count));
			
			count = Math.max(metricsManager.getTotalWaitingBuildRequests(), 0);
			list.add(of(timestamp, serverId, BuildRequestMetricGroup.WAITINGS_TOTAL.getMetricName(), count));
		
			count = Math.max(0, metricsManager.getTotalRunningSteps());
			list.add(of(timestamp, serverId, StepMetricGroup.RUNNINGS_TOTAL.getMetricName(), count));
			
			count = Math.max(0, metricsManager.getTotalWaitingSteps());
			list.add(of(timestamp, serverId, StepMetricGroup.WAITINGS_TOTAL.getMetricName(), count));
			
			// One record per resource name; the metric name is built from the group plus the
			// resource name, so each resource gets its own series.
			Map<String, Long> map = metricsManager.getFreeResourcesByName();
			for (Map.Entry<String, Long> entry : map.entrySet()) {
				list.add(of(timestamp, serverId, MetricMeta.of(ResourceMetricGroup.FREES_BY_NAME, entry.getKey()).getMetricName(), entry.getValue()));
			}
			
			map = metricsManager.getUsedResourcesByName();
			for (Map.Entry<String, Long> entry : map.entrySet()) {
				list.add(of(timestamp, serverId, MetricMeta.of(ResourceMetricGroup.USED_BY_NAME, entry.getKey()).getMetricName(), entry.getValue()));
			}

			map = metricsManager.getProcessingBuildRequestsByNode();
			// The warning is issued only when debug logging is enabled.
			if (map.isEmpty() && LOG.isDebugEnabled()) {
				LOG.warn("No processing build requests found in current time span");
			}
			
			// Per-node records take the node key as their source instead of serverId, so each
			// count is attributed to its own node.
			for (Map.Entry<String, Long> entry: map.entrySet()) {
				list.add(of(timestamp, entry.getKey(), BuildRequestMetricGroup.PROCESSINGS_ON_NODE.getMetricName(), entry.getValue()));
			}
			
			map = metricsManager.getRunningStepsByNode();
			if (map.isEmpty() && LOG.isDebugEnabled()) {
				LOG.warn("No running steps found in current time span");
			}
			
			for (Map.Entry<String, Long> entry: map.entrySet()) {
				list.add(of(timestamp, entry.getKey(), StepMetricGroup.RUNNINGS_ON_NODE.getMetricName(), entry.getValue()));
			}
			
			return list;
		} finally {
			lock.unlock();
		}
	}
}
