/*
 * Reports bytes sent and received across all network adapters since the previous sample, only on
 * the server and only when network measurements are enabled. Each of the two gauges sums the
 * cumulative per-adapter counters, subtracts the total remembered from its previous read, stores
 * the new total and returns the difference. get reads both gauges once per call and emits only
 * positive differences.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.NetworkMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.NetworkAdapterInfo;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class NetworkMetricsSupplier implements MeasurementSupplier {

	final String nodeId;
	
	final Gauge<Long> txBytes;
	
	final Gauge<Long> rxBytes;

	// -1 means no total has been seen yet, so the first gauge read only stores a baseline and
	// returns 0; the tx gauge updates this value on every read.
	private long previousTxBytes = -1;
	
	private long previousRxBytes = -1;
	
	@Inject
	NetworkMetricsSupplier(final SystemInfo sysInfo, @NodeId String nodeId) {
		this.nodeId = nodeId;
		
		txBytes = Metrics.newGauge(NetworkMetricsSupplier.class, "txBytes", new Gauge<Long>() {
			@Override
			public Long value() {
				try {
					List<NetworkAdapterInfo> all = sysInfo.getAllNetworkAdapters();
					long total = 0;
					// Example: a previous total of 1000 and a new total of 1500 give 500, and the
					// stored total becomes 1500 for the next read.
					for (NetworkAdapterInfo each: all)
						total += sysInfo.getNetworkAdapterStats(each.getName()).getTxBytes();
					long tx = 0;
					if (previousTxBytes >= 0)
						tx = total - previousTxBytes;
					previousTxBytes = total;
					return tx;
				} catch (UnsupportedOperationException e) {
					return 0L;
				}
			}
		});

		rxBytes = Metrics.newGauge(NetworkMetricsSupplier.class, "rxBytes", new Gauge<Long>() {
			@Override
			public Long value() {
				try {
					List<NetworkAdapterInfo> all = sysInfo.getAllNetworkAdapters();
					long total = 0;
					for (NetworkAdapterInfo each: all)
						total += sysInfo.getNetworkAdapterStats(each.getName()).getRxBytes();
					long rx = 0;

					if (previousRxBytes >= 0)
						rx = total - previousRxBytes;
					
					previousRxBytes = total;
					return rx;
				} catch (UnsupportedOperationException e) {
					return 0L;
				}
			}
		});		
	}
	
	@Override
	public String getId() {
		return "network";
	}

	@Override
	public String getName() {
		return "Network";
	}
	
	@Override
	public List<MeasurementData> get() {
		// The server check comes first, so non-server nodes return an empty list without reading
		// the setting or the gauges.
		if (!Bootstrap.isServer())
			return Collections.emptyList();
		
		if (!PluginSetting.get().isNetworkMeasurementsEnabled())
			return Collections.emptyList();
		
		long timestamp = System.currentTimeMillis();
		
		long tx = txBytes.value();
		long rx = rxBytes.value();
		
		List<MeasurementData> list = Lists.newArrayList();
		
		// Zero or negative differences, such as the first sample or a total smaller than last
		// time, are not emitted, so the list may be empty.
		if (tx > 0)
			list.add(MeasurementDataBuilder.of(timestamp, nodeId, NetworkMetricGroup.TXBYTES.getMetricName(), tx));
		
		if (rx > 0)
			list.add(MeasurementDataBuilder.of(timestamp, nodeId, NetworkMetricGroup.RXBYTES.getMetricName(), rx));
		
		return list;
    }

}
