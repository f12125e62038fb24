/*
 * Reports the physical memory usage percentage for this node when memory measurements are enabled.
 * The constructor registers three gauges in the shared Metrics registry, and each queries
 * SystemInfo again on every read. get samples only the percentage gauge and returns it as a
 * single-item immutable list stamped with the current time.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.MemoryMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

class MemoryMetricsSupplier implements MeasurementSupplier {
	
	final Gauge<Double> memUsage;
	final Gauge<Long> memUsedBytes;
	final Gauge<Long> memFreeBytes;
	
	final String nodeId;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Inject
	MemoryMetricsSupplier(final SystemInfo sysInfo, @NodeId String nodeId) {
		this.nodeId = nodeId;
		
		/*
		 * Only supports memory usage metrics if we have native system information.
		 */
		memFreeBytes = Metrics.newGauge(MemoryMetricsSupplier.class, "freeBytes", new Gauge<Long>() {
			@Override
			public Long value() {
				// When the system information source throws UnsupportedOperationException, this
				// gauge and usedBytes report 0 bytes instead of failing the read.
				try {
					return sysInfo.getMemoryUsage().getFree();
				} catch (UnsupportedOperationException e) {
					return 0L;
				}
			}
		});
		
		memUsedBytes = Metrics.newGauge(MemoryMetricsSupplier.class, "usedBytes", new Gauge<Long>() {
			@Override
			public Long value() {
				try {
					return sysInfo.getMemoryUsage().getUsed();
				} catch (UnsupportedOperationException e) {
					return 0L;
				}
			}
		});
		
		memUsage = Metrics.newGauge(MemoryMetricsSupplier.class, "memUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				// The percentage gauge falls back to NaN rather than 0 when memory usage is
				// unsupported, so an unavailable reading stays distinct from a real zero percent.
				try {
					return sysInfo.getMemoryUsage().getUsedPercent();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
	}
	
	@Override
	public String getId() {
		return "mem";
	}

	@Override
	public String getName() {
		return "Physical Memory";
	}
	
	@Override
	public List<MeasurementData> get() {
    	if (!PluginSetting.get().isMemoryMeasurementsEnabled())
    		return Collections.emptyList();
    	
		long timestamp = System.currentTimeMillis();
		
		// The timestamp is taken once per call, and the list holds exactly one entry, the usage
		// percentage.
		return ImmutableList.of(MeasurementDataBuilder.of(timestamp, nodeId, MemoryMetricGroup.USAGE.getMetricName(), memUsage.value()));
    }
	
}
