/*
 * Collects JVM health figures as measurement data for this node. The constructor registers gauges
 * in the shared Metrics registry that read VirtualMachineMetrics on each call. get samples a
 * subset of them: overall memory usage on every node, and heap usage, thread count and
 * garbage-collection deltas only on the server. The collection deltas depend on previousGcRuns and
 * previousGcTime carried from one get call to the next, so the first server call only records a
 * baseline.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.JvmMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.VirtualMachineMetrics;
import com.yammer.metrics.core.VirtualMachineMetrics.GarbageCollectorStats;
import com.yammer.metrics.util.RatioGauge;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

@SuppressWarnings({"unchecked", "rawtypes"})
class JvmMetricsSupplier implements MeasurementSupplier {
	
	Gauge<Double> memoryUsage;       // ratio of jvm memory used/max memory
	Gauge<Double> heapUsage;         // ratio of heap memory used for object allocation
	Gauge<Double> nonHeapUsage;      // ratio of non-heap memory used by jvm
	Gauge<Double> averageGcTime;     // average garbage collection time in millisecond
	Gauge<Integer> threadCount;      // live threads count
	Gauge<Long> gcRuns;              // total gc run count
	Gauge<Long> gcTime;              // total duration of gc run in milliseconds
	
	Gauge<Double> fileDescriptorUsage;
	
	final String nodeId;
	
	// Starts at -1 to mark that no baseline exists yet; get replaces it with the summed run count
	// after each server-side sample, together with previousGcTime.
	private Long previousGcRuns = -1L;
	
	private Long previousGcTime = -1L;
	
	@Inject
	JvmMetricsSupplier(@NodeId String nodeId) {
		initMetrics();
		
		this.nodeId = nodeId;
	}
	
	private void initMetrics() {
		// Ratio of total used to total maximum memory, computed by the RatioGauge from the two
		// callbacks below.
		memoryUsage = Metrics.newGauge(JvmMetricsSupplier.class, "totalUsage", new RatioGauge() {
			@Override
			protected double getNumerator() {
				return VirtualMachineMetrics.getInstance().totalUsed();
			}
			@Override
			protected double getDenominator() {
				return VirtualMachineMetrics.getInstance().totalMax();
			}
		});

		heapUsage = Metrics.newGauge(JvmMetricsSupplier.class, "heapUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				return VirtualMachineMetrics.getInstance().heapUsage();
			}
		});
		
		nonHeapUsage = Metrics.newGauge(JvmMetricsSupplier.class, "nonHeapUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				return VirtualMachineMetrics.getInstance().nonHeapUsage();
			}
		});
		
		threadCount = Metrics.newGauge(JvmMetricsSupplier.class, "threadCount", new Gauge<Integer>() {
			@Override
			public Integer value() {
				return VirtualMachineMetrics.getInstance().threadCount();
			}
		});
		
		// Sums the cumulative run counts of every garbage collector the JVM reports, so the value
		// grows over the life of the process.
		gcRuns = Metrics.newGauge(JvmMetricsSupplier.class, "gcRuns", new Gauge<Long>() {
			@Override
			public Long value() {
				Map<String, GarbageCollectorStats> map = VirtualMachineMetrics.getInstance().garbageCollectors();

				long runs = 0;
				for (GarbageCollectorStats each: map.values())
					runs += each.getRuns();
				return runs;
			}
		});
		
		// Same summation as gcRuns but over collection time, converted to milliseconds per
		// collector before adding.
		gcTime = Metrics.newGauge(JvmMetricsSupplier.class, "gcTimeMs", new Gauge<Long>() {
			@Override
			public Long value() {
				Map<String, GarbageCollectorStats> map = VirtualMachineMetrics.getInstance().garbageCollectors();

				long time = 0;
				for (GarbageCollectorStats each: map.values())
					time += each.getTime(TimeUnit.MILLISECONDS);
				return time;
			}
		});
		
		// Derived from the two cumulative gauges above, so it is the mean time per run since JVM
		// start, not per sampling interval.
		averageGcTime = Metrics.newGauge(JvmMetricsSupplier.class, "averageGcTimeMs", new RatioGauge() {
			@Override
			protected double getNumerator() {
				return gcTime.value();
			}
			@Override
			protected double getDenominator() {
				return gcRuns.value();
			}
		});
		
		fileDescriptorUsage = Metrics.newGauge(JvmMetricsSupplier.class, "fdUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				return VirtualMachineMetrics.getInstance().fileDescriptorUsage();
			}
		});
	}
	
	@Override
	public String getId() {
		return "jvm";
	}

	@Override
	public String getName() {
		return "Virtual Machine";
	}
	
    @Override
	public List<MeasurementData> get() {
    	if (!PluginSetting.get().isJvmMeasurementsEnabled())
    		return Collections.emptyList();
    	
		long timestamp = System.currentTimeMillis();

		List<MeasurementData> measurements = Lists.newArrayList();

		// Emitted before the server check, so every node that runs this supplier reports total
		// memory usage.
		measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, JvmMetricGroup.MEMORY_USAGE.getMetricName(), memoryUsage.value()));
		
		if (Bootstrap.isServer()) {
			measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, JvmMetricGroup.HEAP_USAGE.getMetricName(), heapUsage.value()));
			measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, JvmMetricGroup.THREAD_COUNT.getMetricName(), threadCount.value()));
			// Both totals are read before the comparison so the baseline below is refreshed on
			// every server call, including the first.
			long currentGcRuns = gcRuns.value();
			long currentGcTime = gcTime.value();
			// Worked case: previous runs 10 and time 120, current runs 14 and time 150 give 4 runs
			// and 30 ms for this interval; on the first call previous is -1 and no GC entries are
			// emitted.
			if (previousGcRuns >= 0) {
				long runs = currentGcRuns - previousGcRuns;
				long time = currentGcTime - previousGcTime;
				
				measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, JvmMetricGroup.GC_RUNS.getMetricName(), runs));
				measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, JvmMetricGroup.GC_TIME.getMetricName(), time));
			}
			previousGcRuns = currentGcRuns;
			previousGcTime = currentGcTime;
		}
		
		return measurements;
    }
}
