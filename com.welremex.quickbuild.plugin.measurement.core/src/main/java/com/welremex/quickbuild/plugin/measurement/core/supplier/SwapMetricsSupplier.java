/*
 * Reports the swap usage percentage for this node, only on the server and only when swap
 * measurements are enabled. The constructor registers usage, page-in and page-out gauges in the
 * shared Metrics registry. Each gauge queries SystemInfo on every read and substitutes a fixed
 * value when the platform cannot supply swap figures. get samples just the usage gauge into a
 * one-element immutable list.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.SwapMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

class SwapMetricsSupplier implements MeasurementSupplier {
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	final Gauge<Double> swapUsage;               // swap usage as a percentage
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	final Gauge<Long> pageIn;                  // number of pages swapped in
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	final Gauge<Long> pageOut;                 // number of pages swapped out
	
	final String nodeId;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Inject
	SwapMetricsSupplier(final SystemInfo sysInfo, @NodeId String nodeId) {
		this.nodeId = nodeId;
		
		swapUsage = Metrics.newGauge(SwapMetricsSupplier.class, "usage", new Gauge<Double>() {
			@Override
			public Double value() {
				// Returns -1 when swap usage is unsupported, a value no real percentage can take;
				// get emits it as is, so consumers receive -1 for unavailable swap.
				try {
					return sysInfo.getSwapUsage().getUsedPercent();
				} catch (UnsupportedOperationException e) {
					return -1d;
				}
			}
		});
		
		pageIn = Metrics.newGauge(SwapMetricsSupplier.class, "pageIn", new Gauge<Long>() {
			@Override
			public Long value() {
				// Page counts fall back to 0 on unsupported platforms.
				try {
					return sysInfo.getSwapUsage().getPageIn();
				} catch (UnsupportedOperationException e) {
					return 0L;
				}
			}
		});
		
		pageOut = Metrics.newGauge(SwapMetricsSupplier.class, "pageOut", new Gauge<Long>() {
			@Override
			public Long value() {
				try {
					return sysInfo.getSwapUsage().getPageOut();
				} catch (UnsupportedOperationException e) {
					return 0L;
				}
			}
		});
	}
	
	@Override
	public String getId() {
		return "swap";
	}

	@Override
	public String getName() {
		return "Swap";
	}
	
	@Override
	public List<MeasurementData> get() {
		// Non-server nodes return an empty list before the setting is read.
		if (!Bootstrap.isServer())
			return Collections.emptyList();
		
		if (!PluginSetting.get().isSwapMeasurementsEnabled())
			return Collections.emptyList();
		
		long timestamp = System.currentTimeMillis();

		// One timestamp per call, and exactly one entry, the usage value, goes into the list.
		return ImmutableList.<MeasurementData>builder()
				.add(MeasurementDataBuilder.of(timestamp, nodeId, SwapMetricGroup.USAGE.getMetricName(), swapUsage.value()))
				.build();
    }
}
