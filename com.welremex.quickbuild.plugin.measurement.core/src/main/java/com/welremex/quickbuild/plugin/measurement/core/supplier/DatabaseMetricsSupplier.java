/*
 * Reports two connection-pool values from the server, busy connections and total connections, read
 * from shared gauges and stamped with the current time and this node's id. Non-server nodes, and a
 * disabled database flag, both return an empty list.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import static com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder.of;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.measurement.DatabaseMeasurements;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.DatabaseMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Threadsafe.
 */
class DatabaseMetricsSupplier implements MeasurementSupplier {

	final String nodeId;
	
	@Inject
	DatabaseMetricsSupplier(@NodeId String nodeId) {
		this.nodeId = nodeId;
	}
	
	@Override
	public String getId() {
		return "db";
	}

	@Override
	public String getName() {
		return "Database";
	}

	@Override
	public List<MeasurementData> get() {
		if (!Bootstrap.isServer())
			return Collections.emptyList();
		
		if (!PluginSetting.get().isDatabaseMeasurementsEnabled())
			return Collections.emptyList();
		
		try {
			long timestamp = System.currentTimeMillis();
			
			List<MeasurementData> measurements = Lists.newArrayList();
			
			// The two gauges are read one after the other, not as a single snapshot, so the busy
			// count may be paired with a total that has changed in between.
			measurements.add(of(timestamp, nodeId, DatabaseMetricGroup.BUSY_CONNECTIONS.getMetricName(), 
					DatabaseMeasurements.INSTANCE.getNumBusyConnections().value()));
			measurements.add(of(timestamp, nodeId, DatabaseMetricGroup.NUM_CONNECTIONS.getMetricName(), 
					DatabaseMeasurements.INSTANCE.getTotalConnections().value()));
			
			return measurements;
		} catch (Throwable e) {
			throw e;
		}
	}

}
