package com.welremex.quickbuild.plugin.measurement.core.web.resource;

import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.web.page.grid.resource.GridResourcesPanel;

import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * The "Resources" tab of the grid page: the defined resources, then the resource metrics of all
 * nodes, with controls to pick the period and chart types. The chart setting lives as long as the panel.
 */
public class GridResourcesTabPanel extends Panel implements IAjaxIndicatorAware {

	private static final long serialVersionUID = 1L;

	public GridResourcesTabPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		add(new GridResourcesPanel("resources"));
		add(new ResourceMetricsPanel("content", Model.of(new MetricsChartSetting())));
	}

	@Override
	public String getAjaxIndicatorMarkupId() {
		return "global-ajax-indicator";
	}

}
