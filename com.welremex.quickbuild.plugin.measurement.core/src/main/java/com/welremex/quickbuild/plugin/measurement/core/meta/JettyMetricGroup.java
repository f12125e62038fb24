/*
 * Declares the Jetty category as one shared instance exposing two server-wide connection counts,
 * total and used, in ordinal order.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class JettyMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "jetty";

    /**
     * Placed before the metas so that their static initializers receive a non-null category.
     */
    public static final JettyMetricGroup instance = new JettyMetricGroup();
    
    public static final MetricMeta TOTAL_CONNECTIONS = MetricMeta.of(instance, "totalConnections", DataTypes.LONG, "Total Connections")
			.setMetricType(MetricType.SERVER)
			.setOrdinal(10);
    
    public static final MetricMeta USED_CONNECTIONS = MetricMeta.of(instance, "usedConnections", DataTypes.LONG, "Used Connections")
    						.setMetricType(MetricType.SERVER)
    						.setOrdinal(20);
 
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Jetty";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(TOTAL_CONNECTIONS, USED_CONNECTIONS);
    }

	@Override
	public int ordinal() {
		// At 300 this sorts after the database group at 200 and before download visits at 430.
		return 300;
	}
}
