/*
 * Reports the node's combined CPU usage as one measurement per call. The constructor registers six
 * gauges under this class in the Metrics library's default registry. Each gauge reads one field of
 * the system CPU usage on demand and yields NaN where the platform does not support that reading.
 * get reads only the total-usage gauge and wraps its value in a record stamped with the current
 * time and node id.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import static com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder.of;
import static com.yammer.metrics.Metrics.newGauge;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.CpuMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.core.Gauge;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

class CpuMetricsSupplier implements MeasurementSupplier {
	
	final Gauge<Double> totalUsage;

	final Gauge<Double> sysUsage;
	
	final Gauge<Double> waitUsage;
	
	final Gauge<Double> idleUsage;
	
	final Gauge<Double> userUsage;

	final Gauge<Double> niceUsage;

	final String nodeId;
	
	@Inject
	CpuMetricsSupplier(final SystemInfo sysInfo, @NodeId String nodeId) {
		this.nodeId = nodeId;
		
		// Each gauge calls getCpuUsage afresh on every value() call, so nothing is cached here. An
		// UnsupportedOperationException becomes NaN instead of failing the collection.
		totalUsage = newGauge(CpuMetricsSupplier.class, "totalUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				try {
					return sysInfo.getCpuUsage().getCombined();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
		
		sysUsage = newGauge(CpuMetricsSupplier.class, "sysUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				try {
					return sysInfo.getCpuUsage().getSys();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
		
		userUsage = newGauge(CpuMetricsSupplier.class, "userUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				try {
					return sysInfo.getCpuUsage().getUser();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
		
		idleUsage = newGauge(CpuMetricsSupplier.class, "idleUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				try {
					return sysInfo.getCpuUsage().getIdle();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
		
		waitUsage = newGauge(CpuMetricsSupplier.class, "waitUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				try {
					return sysInfo.getCpuUsage().getWait();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
		
		niceUsage = newGauge(CpuMetricsSupplier.class, "niceUsage", new Gauge<Double>() {
			@Override
			public Double value() {
				try {
					return sysInfo.getCpuUsage().getNice();
				} catch (UnsupportedOperationException e) {
					return Double.NaN;
				}
			}
		});
	}
	
	@Override
	public String getId() {
		return "cpu";
	}

	@Override
	public String getName() {
		return "CPU";
	}

	@Override
	public List<MeasurementData> get() {
		// There is no server-only check, unlike the build and database suppliers, so any node with
		// CPU collection enabled reports it. The flag is read on every call, so a change applies
		// from the next collection.
		if (!PluginSetting.get().isCpuMeasurementsEnabled()) 
			return Collections.emptyList();
		
		try {
			long timestamp = System.currentTimeMillis();
			
			List<MeasurementData> measurements = Lists.newArrayList();
			
			// A NaN from the gauge goes into the record as is.
			measurements.add(of(timestamp, nodeId, CpuMetricGroup.TOTAL_USAGE.getMetricName(), totalUsage.value()));
			
			return measurements;
		} catch (Throwable e) {
			throw e;
		}
	}

}
