/*
 * Measurement panel fixed to the system build metric type on the grid's server node; the
 * one-argument constructor starts from a default chart setting model.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricType;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class BuildMetricsPanel extends MeasurementPanel {

	public BuildMetricsPanel(String id) {
		this(id, Model.of(new MetricsChartSetting()));
	}

	public BuildMetricsPanel(String id, IModel<MetricsChartSetting> model) {
		// The server node address is read once, at construction.
		super(id, Grid.instance.getServerNode().getAddress(), model);
	}

	@Override
	protected MetricType getMetricType() {
		return MetricType.SYSTEM_BUILDS;

	}
}
