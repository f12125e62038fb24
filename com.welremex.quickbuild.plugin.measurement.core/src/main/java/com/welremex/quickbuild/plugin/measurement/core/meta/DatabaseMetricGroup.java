/*
 * Declares the database category as one shared instance with two server-wide connection counts,
 * total and busy, which getMetas returns in that order.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class DatabaseMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "db";

    /**
     * Kept above the meta constants because static fields are set in text order and MetricMeta.of
     * reads this value.
     */
    public static final DatabaseMetricGroup instance = new DatabaseMetricGroup();
    
    public static final MetricMeta NUM_CONNECTIONS = MetricMeta.of(instance, "numConnections", DataTypes.LONG, "Total Connections")
			.setMetricType(MetricType.SERVER)
			.setOrdinal(10);
    
    public static final MetricMeta BUSY_CONNECTIONS = MetricMeta.of(instance, "busyConnections", DataTypes.LONG, "Busy Connections")
		.setMetricType(MetricType.SERVER)
		.setOrdinal(20);
 
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Database";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(NUM_CONNECTIONS, BUSY_CONNECTIONS);
    }

	@Override
	public int ordinal() {
		// Ordinal 200 places this category after disk at 150 and before Jetty at 300.
		return 200;
	}
}
