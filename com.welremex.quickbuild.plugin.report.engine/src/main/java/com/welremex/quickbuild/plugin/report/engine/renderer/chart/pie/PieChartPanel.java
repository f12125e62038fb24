/*
 * Draws a pie chart from the list of StatsData held in the panel's default model, and can add an
 * HTML legend that lists each slice's color, title, formatted value and share of the total. An
 * inner LoadableDetachableModel builds the chart. The chart values, the slice colors and the
 * legend rows all read the same list through getChartData, so they stay in step. A value that is
 * not a Number counts as zero both in the dataset and in the legend percentages.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.chart.pie;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.web.chart.ChartUtils;
import com.welremex.quickbuild.web.chart.JFreeChartPanel;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class PieChartPanel extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Message the plot shows when the dataset is empty; null or empty leaves the plot's own
	 * default in place.
	 */
	private final String noDataMessage;
	
	/**
	 * Short form: no custom empty message, and the legend is shown.
	 */
	public PieChartPanel(String id, int width, int height, IModel<List<StatsData>> model) {
		this(id, width, height, null, true, model);
	}
	
	public PieChartPanel(String id, int width, int height, String noDataMessage, boolean withLegend, IModel<List<StatsData>> model) {
		super(id, model);
		this.noDataMessage = noDataMessage;
		
		// The chart model reloads after each detach, so changes to the list appear on the next
		// render.
		add(new JFreeChartPanel("pieChart", width, height, new PieChartModel()));

		// Without a legend, an invisible placeholder still takes the "legends" id so the markup
		// finds a matching component.
		if (withLegend)
			addLegends();
		else
			add(new WebMarkupContainer("legends").setVisible(false));
	}
	
    /**
     * Subclasses may override this to supply other data; the chart, the slice colors and the
     * legend all read through it.
     */
    @SuppressWarnings("unchecked")
	protected List<StatsData> getChartData() {
    	return (List<StatsData>) getDefaultModelObject();
	}

	private PieDataset getDataset() {
        DefaultPieDataset dataset = new DefaultPieDataset();
        
        List<StatsData> data = getChartData();
        for (StatsData datum:data) {
        	// A non-Number value makes the cast throw; the slice is still added with value zero so
        	// its title keeps a key in the dataset.
        	try {
        		dataset.setValue(datum.getTitle(), ((Number)datum.getValue()).doubleValue());
        	} catch (Exception e) {
        		dataset.setValue(datum.getTitle(), 0);
        	}
        }
        return dataset;
    }

    private class PieChartModel extends LoadableDetachableModel<JFreeChart> {

		private static final long serialVersionUID = 1L;

		@Override
    	protected JFreeChart load() {
            // Arguments are title, dataset, legend, tooltips and URLs; the built-in legend is off
            // because the HTML legend is drawn instead.
            JFreeChart chart = ChartFactory.createPieChart("", getDataset(),  // data
                    false, // include legend
                    true,
                    false);

            chart.setBackgroundPaint(java.awt.Color.WHITE);

            PiePlot plot = (PiePlot) chart.getPlot();

            ChartUtils.initDefaultPieChart(plot);
            
            List<StatsData> data = getChartData();
            
            // Paint is keyed by title, so entries sharing a title share one slice (setValue
            // replaces it) and the last color wins.
            for (StatsData datum:data)
            	plot.setSectionPaint(datum.getTitle(), datum.getAWTColor());
            
            if (!Strings.isNullOrEmpty(noDataMessage)) 
            	plot.setNoDataMessage(noDataMessage);
            
            return chart;
        }
    }

    /**
     * Shows a value's share of the sum of all values. Example: values 3 and 1 give a total of 4,
     * so the first entry's share is the fraction 0.75, formatted with the pattern 0.00%.
     */
    protected String formatLegend(StatsData data) {
		List<StatsData> all = getChartData();

		double totals = 0; 
		for (StatsData datum:all)
			totals += numericValue(datum);

		double percent;
		// A zero total (empty list, or all values zero or non-numeric) yields 0 instead of
		// dividing by zero.
		if (totals == 0)
			percent = 0;
		else
			percent = numericValue(data)/totals;
		
		String result = data.formatData();
		result += " (" + DataTypes.PERCENT.asString(percent, "0.00%") + ")";
		return result;
	}

    /**
     * Uses the same zero fallback as getDataset, so legend totals match the chart's slices.
     */
    private static double numericValue(StatsData datum) {
    	try {
    		return ((Number)datum.getValue()).doubleValue();
    	} catch (Exception e) {
    		return 0;
    	}
    }

    private void addLegends() {
		// Shares the panel's model, giving one legend row per StatsData in list order.
		ListView<StatsData> legendsView = new ListView<StatsData>("legends", (IModel<List<StatsData>>) getDefaultModel()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<StatsData> item) {
				StatsData data = item.getModelObject();
				
				WebMarkupContainer colorContainer = new WebMarkupContainer("legendColor"); 
				// The color is appended to any existing style, separated by a space.
				colorContainer.add(new AttributeAppender("style", Model.of("background: " + data.getColor()), " "));
				item.add(colorContainer);
				
				item.add(new Label("legendTitle", data.getTitle()));
				item.add(new Label("legendData", formatLegend(data)));
			}
		};
		add(legendsView);
	}

}
