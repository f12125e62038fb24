/*
 * Draws a stacked bar from a list of StatsData, where each entry becomes one colored segment
 * labelled with its share of the sum of all values. The constructor sums the total once and the
 * list view captures it. For each entry, the list view computes the share, picks a color and adds
 * an optional tooltip.
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.ColoredBarLabel;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StackBarPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_COLOR = "#666666";

	public StackBarPanel(String id, IModel<? extends List<? extends StatsData>> model) {
		// Copies the model's list at construction, so later changes to that list are not seen.
		this(id, new ArrayList<StatsData>(model.getObject()));
	}

	public StackBarPanel(String id, List<StatsData> values) {
		super(id);

		double total = 0;
		for (StatsData value : values) {
			// Each value must be a Number, or the cast fails.
			total += ((Number) value.getValue()).doubleValue();
		}
		final double finalTotal = total;

		add(new ListView("bars", values) {

			private static final long serialVersionUID = 1L;

			@SuppressWarnings("rawtypes")
			@Override
			protected void populateItem(ListItem item) {
				StatsData value = (StatsData) item.getModelObject();
				// Example: values 1 and 3 give a total of 4 and fractions 0.25 and 0.75. A zero
				// total yields 0 instead of dividing by zero.
				double percent = finalTotal == 0 ? 0 : ((Number) value
						.getValue()).doubleValue()
						/ finalTotal;

				String percentage = DataTypes.PERCENT.asString(
						percent, "0.0000%");

				String color = value.getColor();
				// Entries without a color fall back to DEFAULT_COLOR.
				if (color == null)
					color = DEFAULT_COLOR;
				Label label = new ColoredBarLabel("barItem", percentage, color);

				if (!StringUtils.isEmpty(value.getTitle()))
					label.add(new AttributeModifier("title", true, new Model(
							value.getTitle())));
				item.add(label);
				// Only the label's markup is written, not the list item's own tag.
				item.setRenderBodyOnly(true);
			}

		});
	}
}
