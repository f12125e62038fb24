/*
 * Renders a pie chart legend with one row per renderer item. Each row shows a color swatch, the
 * title, the item's text with its share of the total as a percentage, and a trend component
 * created by the item. A share is the item's value divided by getTotals, which adds every item's
 * value cast to double. All values are evaluated against the ItemContext held in the panel's
 * default model.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.piechart;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class PieChartLegendPanel extends Panel {

	private static final long serialVersionUID = 1L;

	final PieChartRenderer renderer;
	
	public PieChartLegendPanel(String id, PieChartRenderer renderer, IModel<ItemContext> model) {
		super(id, model);
		this.renderer = renderer;
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
        add(new ListView<PieChartItem>("legends", renderer.getItems()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<PieChartItem> item) {
				PieChartItem each = item.getModelObject();
				ItemContext context = getItemContext();
				// Read again on every render, so percentages follow the current data.
				double totals = getTotals();
				
				String color = each.getColor(context);
				WebMarkupContainer colorContainer = new WebMarkupContainer("legendColor");
				// The " " separator makes AttributeAppender add "background: <color>" to any style
				// the markup already has instead of replacing it.
				colorContainer.add(new AttributeAppender("style", Model.of("background: " + color), " "));
				item.add(colorContainer);

				item.add(new Label("legendTitle", each.getTitle()));
				StringBuffer sb = new StringBuffer();
				// A null value counts as 0, so that row shows 0%.
				Number value = (Number) each.getValue(context);
				if (value == null)
					value = 0;
				
				double percent;
				// Avoids dividing by zero when every value is null or zero. Example: values 30 and
				// 10 give totals 40, so the first row passes 0.75 to the percent formatter.
				if (totals == 0)
					percent = 0;
				else
					percent = value.doubleValue() / totals;
				sb.append(each.getText(context)).append(" (")
					.append(DataTypes.PERCENT.asString(percent, "0%")).append(")");
				item.add(new Label("legendData", sb.toString()));
				// The trend component gets this panel's own context model, through an unchecked
				// cast.
				item.add(each.createComponent("trendInfo", (IModel<ItemContext>) PieChartLegendPanel.this.getDefaultModel()));
			}
			
		});
	}

	/**
	 * Sums every item's value after casting it with DataTypes.DOUBLE, counting null as 0.0. It is
	 * evaluated against the same context as the rows.
	 */
	protected double getTotals() {
		List<PieChartItem> items = renderer.getItems();
		double totals = 0;
		
		ItemContext context = getItemContext();
		for (PieChartItem each: items) {
			Double value = (Double) DataTypes.DOUBLE.typeCast(each.getValue(context));
			if (value == null)
				value = 0.0;
			totals += value;
		}
		return totals;
	}

	/**
	 * Casts the default model object, which the constructor sets from an IModel<ItemContext>.
	 */
	protected ItemContext getItemContext() {
		return (ItemContext) getDefaultModelObject();
	}

}
