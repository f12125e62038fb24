/*
 * Subclasses AggregationStatsPanel and keeps its rendering, but returns null from each of the five
 * component hooks it overrides: header, graph controls, extra controls, summary and details. The
 * constructor only passes its arguments to the parent.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class SimpleAggregationStatsPanel extends AggregationStatsPanel {

	private static final long serialVersionUID = 1L;

	public SimpleAggregationStatsPanel(String id, StatisticsRenderer renderer,
			IModel<RendererContext> rendererContextModel) {
		super(id, renderer, rendererContextModel);
	}

	@Override
	protected Component createStatsHeader(String id) {
		// Each hook ignores the id and builds no component.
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
