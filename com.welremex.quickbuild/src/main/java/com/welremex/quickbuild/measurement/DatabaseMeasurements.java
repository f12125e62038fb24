/*
 * Registers two gauges in the default Yammer registry. Each gauge is computed again on every read
 * by summing over every c3p0 pooled data source registered in the process at that moment.
 */
package com.welremex.quickbuild.measurement;

import java.sql.SQLException;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

/**
 * Gauges of the database connection pools (c3p0) of the server.
 */
public enum DatabaseMeasurements {

	INSTANCE;
	
	private final Gauge<Integer> numBusyConnections = Metrics.newGauge(DatabaseMeasurements.class, "numBusyConnections", 
			new Gauge<Integer>() {

				@Override
				public Integer value() {
					// Starts at zero, so the gauge reads 0 when no pool is registered. The
					// DefaultUser calls count the default user's connections only.
					int count = 0;
					try {
						for (Object each: C3P0Registry.getPooledDataSources())
							count += ((PooledDataSource) each).getNumBusyConnectionsDefaultUser();
					} catch (SQLException e) {
						// A pool that fails to report makes the whole read fail instead of
						// returning a partial sum.
						throw new RuntimeException(e);
					}
					return count;
				}
		
			});
	
	private final Gauge<Integer> totalConnections = Metrics.newGauge(DatabaseMeasurements.class, "totalConnections", 
			new Gauge<Integer>() {

				@Override
				public Integer value() {
					// Same sum as above, but counting all connections of the default user, busy
					// and idle.
					int count = 0;
					try {
						for (Object each: C3P0Registry.getPooledDataSources())
							count += ((PooledDataSource) each).getNumConnectionsDefaultUser();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					return count;
				}
		
			});

	public Gauge<Integer> getNumBusyConnections() {
		return numBusyConnections;
	}

	public Gauge<Integer> getTotalConnections() {
		return totalConnections;
	}
	
}
