package com.welremex.quickbuild.plugin.report.engine.renderer.piechart;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TrendItem;

/**
 * One slice of a pie chart: its value expression, color and title; in the legend it also shows
 * the trend of the value since the previous build.
 */
public class PieChartItem extends TrendItem {

	private static final long serialVersionUID = 1L;

	@Alias
	private String title;

	public PieChartItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "PIECHART_ITEM";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
