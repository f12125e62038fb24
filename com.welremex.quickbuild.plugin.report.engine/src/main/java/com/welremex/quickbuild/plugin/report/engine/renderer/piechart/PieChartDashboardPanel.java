/*
 * Builds the body of a dashboard pie chart. After initialization it adds one chart panel whose
 * data comes from a detachable model. That model turns each renderer item into a StatsData holding
 * its value, color and title, each evaluated against the current item context. The chart's size,
 * no-data message and legend flag are read from the renderer. Its legend slot is filled with a
 * PieChartLegendPanel that shares this panel's context model.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.piechart;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.AbstractDashboardStatsPanel;
import com.welremex.quickbuild.web.component.dashboardpanel.PieChartModulePanel;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class PieChartDashboardPanel extends AbstractDashboardStatsPanel {

	private static final long serialVersionUID = 1L;
	
	public PieChartDashboardPanel(String id, PieChartRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
		// Wicket requires the id "pieChart" to match a component tag in this panel's markup.
		add(createPieChart("pieChart"));
	}

	@Override
	public PieChartRenderer getRenderer() {
		// Narrows the renderer type; the constructor accepts only a PieChartRenderer.
		return (PieChartRenderer) super.getRenderer();
	}
	
	protected Component createPieChart(String id) {
		// Wicket calls load at most once per request and drops the list on detach, so slice values
		// are recomputed on each request and are not kept in the session.
		IModel<List<StatsData>> dataModel = new LoadableDetachableModel<List<StatsData>>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected List<StatsData> load() {
				return getStatsData();
			}
			
		};
		
		PieChartRenderer renderer = getRenderer();
		
		Panel panel = new PieChartModulePanel(
				id, renderer.getWidth(), renderer.getHeight(), renderer.getNoDataMessage(), renderer.isWithLegend(), dataModel) {

			private static final long serialVersionUID = 1L;

			@Override
			protected Component createLegends(String id) {
				// Passing the superclass's contextModel makes legend percentages use the same item
				// context as the slices.
				return new PieChartLegendPanel(id, PieChartDashboardPanel.this.getRenderer(),
						PieChartDashboardPanel.this.contextModel);
			}

		};
		
		// Only the body of the module panel is rendered, not its own wrapping tag.
		panel.setRenderBodyOnly(true);
		return panel;
	}
	
	/**
	 * Yields one StatsData per renderer item, in item order. Values are passed on uncast, so a
	 * null value reaches the chart as null. An empty item list gives an empty list.
	 */
	protected List<StatsData> getStatsData() {
		List<StatsData> list = Lists.newArrayList();
		ItemContext context = getItemContext();
		for (PieChartItem each: getRenderer().getItems()) {
			Object value = each.getValue(context);
			String color = each.getColor(context);
			
			StatsData data = new StatsData();
			data.setColor(color);
			data.setValue(value);
			data.setTitle(each.getTitle());
			list.add(data);
		}
		return list;
	}
}
