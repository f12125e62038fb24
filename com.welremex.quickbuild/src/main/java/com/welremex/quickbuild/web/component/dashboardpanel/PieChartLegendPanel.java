package com.welremex.quickbuild.web.component.dashboardpanel;

import java.text.NumberFormat;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Panel to show the pie chart legend.
 *
 */
@SuppressWarnings("serial")
public class PieChartLegendPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public PieChartLegendPanel(String id, IModel<List<StatsData>> model) {
		super(id, model);

		// The list view reuses the panel's own id, so the markup must use that id for the repeated
		// row.
		add(new ListView<StatsData>(id, model) {
		
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<StatsData> item) {
				StatsData data  = item.getModelObject();
				
				WebMarkupContainer legendColor = new WebMarkupContainer("legendColor");
				legendColor.add(new AttributeAppender("style", Model.of("background: " + data.getColor()), " "));
				item.add(legendColor);
				item.add(new Label("legendTitle", data.getTitle()));
				// formatLegend recomputes the total over all rows for every row.
				item.add(new Label("legendData", formatLegend(data)));
				Component extraInfo = createExtraInfo("extraInfo", data);
				if (extraInfo == null) {
					// A hidden placeholder keeps the "extraInfo" id present for the markup.
					item.add(new WebMarkupContainer("extraInfo").setVisible(false));
				} else {
					item.add(extraInfo);
				}
			}
		});
	}

	/**
	 * Can be override by subclasses to re-format the data.
	 * 
	 * @param datum
	 * 	The data of a legend row.
	 * 
	 * @return
	 * 	The formatted data string of the legend row.
	 */
	protected String formatLegend(StatsData datum) {
		// Every value must be a Number, or the cast throws.
		List<StatsData> size = getChartData();
		
		Double total = Double.valueOf(0);
		for (StatsData each: size) {
			total += ((Number) each.getValue()).doubleValue();
		}

		// A zero total shows 0% instead of dividing by zero. With values 3 and 1, the first row
		// shows "3 (75%)". With 1 and 2, the first shows "1 (33.33%)", capped at 2 fraction
		// digits.
		double percent = total==0? 0: ((Number) datum.getValue()).doubleValue()/total;
		
		String result = datum.formatData();
		
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(2);
		result += " (" + format.format(percent) + ")";
		
		return result;
	}
	
	/**
	 * Get all the chart data for this legend.
	 * <p>
	 * Can be override by the subclasses to specify all the data points of all the legends.
	 * 
	 * @return
	 * 	All the data points of this legends.
	 */
	protected List<StatsData> getChartData() {
		return (List<StatsData>) getDefaultModelObject();
	}
	
	/**
	 * Create a component to be used to display extra info of the chart legend.
	 * <p>
	 * Can be override to provide extra info.
	 * 
	 * @param id
	 * 	The component id of the extra info component.
	 * 
	 * @param data
	 * 	The data of the chart legend row of this extra info.
	 * 
	 * @return
	 * 	The component for the extra info of a chart legend.
	 */
	protected Component createExtraInfo(String id, StatsData data) {
		return null;
	}
		
	
}
