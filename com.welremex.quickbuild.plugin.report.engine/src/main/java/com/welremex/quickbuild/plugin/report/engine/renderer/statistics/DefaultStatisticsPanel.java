/*
 * Default statistics view. It adds details and summary panels, and supplies graph controls, a
 * line-chart graph and a header through the parent's factory methods.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.StatsLineChart;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class DefaultStatisticsPanel extends AbstractStatisticsPanel {

	private static final long serialVersionUID = 1L;

	public DefaultStatisticsPanel(String id, StatisticsRenderer renderer,
			IModel contextModel) {
		super(id, renderer, contextModel);
		add(new StatsDetailsPanel("statsDetails", this));
		add(new StatsSummaryPanel("statsSummary", this));
	}

	@Override
	protected Component createStatsControls(String id) {
		return new GraphControls(id, this, true);
	}

	@Override
	protected Component createStatsGraph(String id) {
		// The chart is built lazily from the current stats report set and is loaded again after
		// each detach, so it is never kept between requests.
		return new StatsLineChartPanel(id, this, new LoadableDetachableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected Object load() {
				StatsLineChart lineChart = new StatsLineChart(getStatsReportSet());
				if (lineChart == null)
					return null;
				else
					return lineChart.getChart();
			}
			
		});
	}

	@Override
	protected Component createStatsHeader(String id) {
		return new StatsHeaderPanel(id, this);
	}

}
