/*
 * Renders an item value as a colored bar: a numeric value is the bar's fraction, anything else
 * counts as 0. The item's text, tooltip and label switch go to the bar widget, and the color comes
 * from the item's color setting or a fixed default.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.web.ColorBarWithLabel;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * Shows the value, a ratio between 0 and 1, as a colored bar with the item text as label.
 */
public class BarItem extends TextItem {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_COLOR = "#4572A7";

	/**
	 * When false, the bar widget is told to leave out the text label; it is true unless configured
	 * otherwise.
	 */
	@Alias
	private boolean withLabel = true;

	public BarItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "BAR";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		Object value = getValue(context);
		// A null or non-numeric value, e.g. the string "0.5", gives 0 instead of failing; a number
		// is passed on as is, with no clamping to 0..1.
		double percent = value instanceof Number ? ((Number) value).doubleValue() : 0;
		String color = getColor(context);
		if (color == null)
			color = DEFAULT_COLOR;
		return new ColorBarWithLabel(id, percent, color, getText(context), getTooltip(context), withLabel);
	}

	public boolean isWithLabel() {
		return withLabel;
	}

	public void setWithLabel(boolean withLabel) {
		this.withLabel = withLabel;
	}

}
