/*
 * Renders a pie chart of the StatsData list held in the panel's model, optionally with a legend
 * panel bound to the same model. The chart is built inside a detachable model given to
 * JFreeChartPanel, so it is rebuilt from getChartData after each detach. getDataset and the
 * section colors read the same list, keyed by each entry's title.
 */
package com.welremex.quickbuild.web.component.dashboardpanel;

import com.welremex.quickbuild.web.chart.ChartUtils;
import com.welremex.quickbuild.web.chart.JFreeChartPanel;

import java.awt.Color;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * A basic class to show a pie chart with legends.
 *
 */
@SuppressWarnings("serial")
public class PieChartModulePanel extends Panel {

	private static final long serialVersionUID = 1L;

	private String noDataMessage;
	
	public PieChartModulePanel(String id, int width, int height, String noDataMessage, boolean withLegend, IModel model) {
		super(id, model);
	
		this.noDataMessage = noDataMessage;
		// The chart model is an inner class reading this panel's data, so a subclass overriding
		// getChartData changes both the slice values and their colors.
		add(new JFreeChartPanel("pieChart", width, height, new PieChartModel()));
		if (withLegend)
			add(createLegends("legends"));
		else 
			add(new WebMarkupContainer("legends").setVisible(false));
		setOutputMarkupId(true);
	}
	
	public PieChartModulePanel(String id, int width, int height, boolean withLegend, IModel model) {
		this(id, width, height, null, withLegend, model);
	}
	
	public PieChartModulePanel(String id, IModel model, String noDataMessage) {
		// Defaults to a 145 by 140 chart with the legend shown.
		this(id, 145, 140, noDataMessage, true, model);
	}
	
	public PieChartModulePanel(String id, IModel model) {
		this(id, model, null);
	}
	
	/**
	 * Can be set if customized the pie chart. A create chart legend component should be
	 * returned to show the legend correctly.
	 * 
	 * @return
	 * 	The panel to show the chart legends.
	 */
	protected Component createLegends(String id) {
		return new PieChartLegendPanel(id, (IModel) getDefaultModel());
	}
	
	private class PieChartModel extends LoadableDetachableModel {

		private static final long serialVersionUID = 1L;

		@Override
		protected Object load() {
			// The chart has an empty title, tooltips and no JFreeChart legend or URLs; the legend
			// is drawn by the Wicket legend panel instead.
			JFreeChart chart = ChartFactory.createPieChart("", getDataset(), false, true, false);
			chart.setBackgroundPaint(Color.WHITE);

			PiePlot plot = (PiePlot) chart.getPlot();
			ChartUtils.initDefaultPieChart(plot);
			
			List<StatsData> data = getChartData();
			
			for (StatsData datum: data) {
				// Slices are keyed by title, so entries sharing a title share one slice and one
				// paint, and the later color wins. An empty or var(...) color gives a null paint.
				plot.setSectionPaint(datum.getTitle(), datum.getAWTColor());
			}
			
			// Without a message, the plot keeps whatever no-data text it already had.
			if (!StringUtils.isEmpty(noDataMessage))
				plot.setNoDataMessage(noDataMessage);
			
			return chart;
		}
		
	}
	
	protected List<StatsData> getChartData() {
		return (List<StatsData>) getDefaultModelObject();
	}
	
	private PieDataset getDataset() {
		DefaultPieDataset dataset = new DefaultPieDataset();

		List<StatsData> data = getChartData();
		for (StatsData datum: data) {
			try {
				// A null or non-Number value fails the cast or unboxing and is plotted as 0 rather
				// than breaking the whole chart.
				dataset.setValue(datum.getTitle(), ((Number) datum.getValue()).doubleValue());
			} catch (Exception e) {
				dataset.setValue(datum.getTitle(), 0);
			}
		}
		
		return dataset;
	}

}
