/*
 * Defines the network metric category as a singleton with two server-level data-size metrics,
 * TXBYTES and RXBYTES, which both use ordinal 10. getMetas returns them in that order as an
 * immutable list.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class NetworkMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;
	
	public static final String ID = "network";

	/**
	 * Must stay above the MetricMeta constants. Static fields initialize in text order, so moving
	 * it below them would pass null to MetricMeta.of.
	 */
	public static final NetworkMetricGroup instance = new NetworkMetricGroup();

	public static final MetricMeta TXBYTES = MetricMeta.of(NetworkMetricGroup.instance, "txBytes", DataTypes.DATASIZE, 
			"txBytes").setMetricType(MetricType.SERVER).setOrdinal(10);

	public static final MetricMeta RXBYTES = MetricMeta.of(NetworkMetricGroup.instance, "rxBytes", DataTypes.DATASIZE, 
			"rxBytes").setMetricType(MetricType.SERVER).setOrdinal(10);
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public String getName() {
		return "Network";
	}

	@Override
	public List<MetricMeta> getMetas() {
		return ImmutableList.of(TXBYTES, RXBYTES);
	}
	
	@Override
	public int ordinal() {
		return 40;
	}
}
