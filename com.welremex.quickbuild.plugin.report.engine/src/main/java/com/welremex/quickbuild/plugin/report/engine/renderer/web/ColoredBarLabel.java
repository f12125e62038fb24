/*
 * Label whose tag gets an inline style setting its width and, when a color is given, its
 * background.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import com.welremex.quickbuild.util.StringUtils;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.basic.Label;

public class ColoredBarLabel extends Label {

	private static final long serialVersionUID = 1L;

	private final String percent;
	
	private final String color;
	
	public ColoredBarLabel(String id, String percent, String color) {
		super(id);
		this.percent = percent;
		this.color = color;
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		
		// The percent string is used as is, so it must carry its own unit. For example, "40%" and
		// "red" give "width: 40%;background: red;". tag.put replaces any style already in the
		// markup.
		String style = new StringBuilder("width: ").append(percent).append(";").toString();
		if (!StringUtils.isEmpty(color)) {
			style = new StringBuilder(style).append("background: ").append(color).append(";").toString();
		} 
		tag.put("style", style);
	}
}
