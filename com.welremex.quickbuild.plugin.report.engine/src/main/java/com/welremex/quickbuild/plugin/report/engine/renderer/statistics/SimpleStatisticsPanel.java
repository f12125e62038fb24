/*
 * Returns null from every section factory except the graph's; StatisticsPanel.onInitialize turns
 * each null into a hidden placeholder under the same id, so only the line chart is shown.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * A statistics panel showing the chart only, as gadgets do: no header, controls, summary or 
 * details.
 */
public class SimpleStatisticsPanel extends StatisticsPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The parent constructor still validates the chart option and stores it in the session, though
	 * no controls here can change it.
	 */
	public SimpleStatisticsPanel(String id, StatisticsRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	protected Component createStatsHeader(String id) {
		return null;
	}

	@Override
	protected Component createGraphControls(String id) {
		return null;
	}

	@Override
	protected Component createExtraControls(String id) {
		return null;
	}

	@Override
	protected Component createStatsSummary(String id) {
		return null;
	}

	@Override
	protected Component createStatsDetails(String id) {
		return null;
	}

}
