/*
 * Reports web-server request metrics on each poll, but only on the server and only when web
 * measurements are enabled in the plugin settings; otherwise get returns an empty list. For each
 * of the five request timers, addData appends rate, request-count and average-duration rows and
 * leaves the timer's cumulative count in polledCount, which get copies out before the next call
 * overwrites it. The previous* fields keep those counts as baselines, so each poll reports
 * requests since the last successful poll. They change only after every row, including the two
 * connection gauges, has been built.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.measurement.WebMeasurements;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.JettyMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.core.Timer;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

class WebMetricsSupplier implements MeasurementSupplier {

	@Override
	public String getId() {
		return "web";
	}

	@Override
	public String getName() {
		return "Web Server";
	}

	/**
	 * A value of -1 marks that no baseline exists yet, so the first poll reports the timer's
	 * cumulative count.
	 */
	private long previousUiRequests = -1;
	
	private long previousRestRequests = -1;
	
	private long previousRpcRequests = -1;
	
	private long previousDownloadRequests = -1;
	
	private long previousUploadRequests = -1;
	
	/**
	 * Request count read by the latest addData call, used as the next baseline.
	 */
	private long polledCount;
	
	@Inject
	WebMetricsSupplier(@NodeId String nodeId) {
		this.nodeId = nodeId;
	}

	final String nodeId;
	
	@Override
	public List<MeasurementData> get() {
		if (Bootstrap.isServer()) {
			if (!PluginSetting.get().isWebMeasurementsEnabled()) {
				return Collections.emptyList();
			}
		} else { 
			return Collections.emptyList();
		}
		
		try {
			List<MeasurementData> list = Lists.newArrayList();
			addData(list, "ui", WebMeasurements.INSTANCE.getUiTimer(), previousUiRequests);
			// Captured immediately because the next addData call overwrites polledCount.
			long uiCount = polledCount;
			addData(list, "rest", WebMeasurements.INSTANCE.getRestTimer(), previousRestRequests);
			long restCount = polledCount;
			addData(list, "rpc", WebMeasurements.INSTANCE.getRpcTimer(), previousRpcRequests);
			long rpcCount = polledCount;
			addData(list, "download", WebMeasurements.INSTANCE.getDownloadTimer(), previousDownloadRequests);
			long downloadCount = polledCount;
			addData(list, "upload", WebMeasurements.INSTANCE.getUploadTimer(), previousUploadRequests);
			long uploadCount = polledCount;
			
			// Gauge values are cast to Number; a non-numeric value would throw ClassCastException
			// here, before any baseline is updated.
			list.add(MeasurementDataBuilder.of(System.currentTimeMillis(), nodeId, 
					JettyMetricGroup.USED_CONNECTIONS.getMetricName(), 
					(Number) WebMeasurements.INSTANCE.getUsedHttpConnections().value()));
			list.add(MeasurementDataBuilder.of(System.currentTimeMillis(), nodeId, 
					JettyMetricGroup.TOTAL_CONNECTIONS.getMetricName(), 
					(Number) WebMeasurements.INSTANCE.getTotalHttpConnections().value()));
			
			// update previous requests
			previousUiRequests = uiCount;
			previousRestRequests = restCount;
			previousDownloadRequests = downloadCount;
			previousRpcRequests = rpcCount;
			previousUploadRequests = uploadCount;
			
			return list;
		} catch(Throwable e) {
			// The exception is rethrown unchanged, so a failure leaves all five baselines at their
			// earlier values and the next poll diffs against them.
			throw e;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void addData(List<MeasurementData> list, String name, Timer timer, long previous) {
		// The rows for one timer share a timestamp, but timestamps can differ between timers
		// within a single get call.
		long timestamp = System.currentTimeMillis();
		polledCount = timer.count();
		
		list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".oneMinuteRate", timer.oneMinuteRate()));
		list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".fiveMinuteRate", timer.fiveMinuteRate()));
		list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".fifteenMinuteRate", timer.fifteenMinuteRate()));
		
		if (previous >= 0) {
			// use difference to get real requests count since polling interval
			long count = polledCount;
			count -= previous;
			// A drop below the baseline is reported as 0 instead of a negative number; e.g.
			// previous 120 and current 150 give 30 requests.
			if (count < 0) {
				count = 0;
			}
			list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".requests", count));
			list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".averageDuration", timer.mean()));
		} else {
			// Without a baseline, the full cumulative count is reported as this interval's
			// requests.
			list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".requests", polledCount));
			list.add(MeasurementDataBuilder.of(timestamp, nodeId, "web." + name + ".averageDuration", timer.mean()));
		}
	}
}
