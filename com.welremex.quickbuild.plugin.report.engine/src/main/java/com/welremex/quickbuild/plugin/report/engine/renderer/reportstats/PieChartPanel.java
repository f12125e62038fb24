/*
 * Wicket panel that draws a pie chart for a PieChartRenderer. The chart gets a
 * LoadableDetachableModel whose load calls getStatsData, so the slices are recomputed after each
 * detach. getStatsData evaluates every item's value expression with the ScriptEngine against the
 * report stats and turns each item into a StatsData with title, colour and value. Width, height
 * and legend come from the renderer settings.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ItemContext;
import com.welremex.quickbuild.web.component.dashboardpanel.PieChartModulePanel;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class PieChartPanel extends AbstractReportPanel<PieChartRenderer> {

	private static final long serialVersionUID = 1L;

	public PieChartPanel(String id, PieChartRenderer renderer, IModel model) {
		super(id, renderer, model);
		add(createPieChartComponent("pieChart"));
	}
	
	public Component createPieChartComponent(String wicketId){
		IModel pieChartModel = new LoadableDetachableModel() {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected Object load() {
				return getStatsData();
			}
		};
		
		PieChartRenderer setting = getRenderer();
		Panel statsDataPanel = new PieChartModulePanel(wicketId, 
				setting.getWidth(), setting.getHeight(), setting.isWithLegend(), pieChartModel);
		// Only the chart's body markup is output, not the module panel's own tag.
		statsDataPanel.setRenderBodyOnly(true);
		return statsDataPanel;
	}
	
	protected List<StatsData> getStatsData(){
		List<StatsData> pieChartData = new ArrayList<>();
		
		ScriptEngine expressionManager = Quickbuild.getInstance(ScriptEngine.class);
		
		ReportStats reportStats = getReportStats();
		
		ItemContext itemContext = new ItemContext();
		// Expressions see the stats map as variables, and the first stats row is the data row.
		itemContext.setExpressionContext(reportStats.getStats());
		itemContext.setDataRow(reportStats.getRow(0));
		
		PieChartRenderer pieChartRenderer = getRenderer();
		// One slice per item, in the renderer's item order.
		for(StatsDataItem statsDataItem: pieChartRenderer.getItems()){

			// Stays 0.0 when evaluation throws, so a broken expression shows as an empty slice
			// instead of failing the chart.
			Object value = 0.0;
			
			try {
				value = expressionManager.evaluate(
						statsDataItem.getValueExpression(), itemContext.getExpressionContext());
			} catch (Exception e) {
			}
			
			// An empty colour is passed on when the item's colour cannot be worked out.
			String itemColor = "";
			try {
				itemColor = statsDataItem.getItemColor(itemContext);
			} catch (Exception e) {
			}
			
			StatsData statsData = new StatsData();
			statsData.setTitle(statsDataItem.getTitle());
			statsData.setColor(itemColor);
			statsData.setValue(value);
			pieChartData.add(statsData);
		}
		
		return pieChartData;
	}

}
