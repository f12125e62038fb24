package com.welremex.quickbuild.plugin.report.engine.web;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.ColoredBarLabel;
import com.welremex.quickbuild.util.StringUtils;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class ColorBarWithLabel extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a panel used to display bar graph with label to indicate the relative percentage in the 
	 * graph.
	 * 
	 * @param id
	 * 			id of the bar graph
	 * @param percent
	 * 			percental of the bar graph
	 * @param color
	 * 			color of the bar graph
	 * @param labelString
	 * 			the label string displayed if specified, otherwise the percental will be displayed. you can use HTML tag for this label.
	 * @param withLabel
	 * 			whether the label is visible
	 */
	public ColorBarWithLabel(String id, double percent, String color, String labelString, boolean withLabel) {
		this(id, percent, color, labelString, null, withLabel);
	}
	
	/**
	 * Create a panel used to display bar graph with label to indicate the relative percentage in the 
	 * graph.
	 * 
	 * @param id
	 * 			id of the bar graph
	 * @param percent
	 * 			percental of the bar graph
	 * @param color
	 * 			color of the bar graph
	 * @param labelString
	 * 			the label string displayed if specified, otherwise the percental will be displayed. you can use HTML tag for this label.
	 * @param labelTitle
	 * 			the title attribute of the bar
	 * @param withLabel
	 * 			whether the label is visible
	 */
	public ColorBarWithLabel(String id, double percent, String color, String labelString, String labelTitle, boolean withLabel) {
		// Bar width is scaled by 0.65 whenever a label may show, leaving room for the label beside
		// the bar.
		super(id);
		setOutputMarkupId(true);

		double labelRatio = 1;
		if (!StringUtils.isEmpty(labelString)) {
			// Escaping is off, so labelString is rendered as HTML.
			add(new Label("barLabel", labelString).setVisible(withLabel).setEscapeModelStrings(false));
		} else {
			add(new Label("barLabel", DataTypes.PERCENT.asString(percent, "#%")).setVisible(withLabel).setEscapeModelStrings(false));
		} 
		// A non-empty labelString shrinks the bar even when withLabel is false and the label is
		// hidden.
		if (withLabel || !StringUtils.isEmpty(labelString)) {
			labelRatio = 0.65;
		} 
		
		// Values above 1 are capped, so the bar never exceeds labelRatio. Example: 1.4 with a
		// label gives 0.65. Example: 0.8 with a label gives a width computed from 0.52.
		if (percent > 1)
			percent = 1;
		Label barItem = new ColoredBarLabel("barItem", 
				DataTypes.PERCENT.asString(labelRatio*percent), color);
		if (!StringUtils.isEmpty(labelTitle))
			barItem.add(new AttributeModifier("title", true, new Model(labelTitle)));
		
		add(barItem);
	}
}
