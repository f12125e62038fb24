/*
 * Declares the disk category as one shared instance with a single per-node usage percentage,
 * ordered at 150 between the build groups and the database.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class DiskMetricGroup extends MetricCategory  {

	private static final long serialVersionUID = 1L;

	public static final String ID = "disk";

    public static final DiskMetricGroup instance = new DiskMetricGroup();
    
    /**
     * Unlike the metas of the other groups, this one passes an extra boolean argument to
     * MetricMeta.of; instance must already be set above it.
     */
    public static final MetricMeta USAGE = MetricMeta.of(instance, "usage", DataTypes.PERCENT, true, "Usage")
			.setMetricType(MetricType.NODE)
			.setOrdinal(10);
 
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Disk";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(USAGE);
    }

	@Override
	public int ordinal() {
		return 150;
	}
}
