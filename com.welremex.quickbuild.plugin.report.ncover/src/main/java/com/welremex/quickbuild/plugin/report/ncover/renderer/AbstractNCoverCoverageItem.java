/*
 * Base for coverage cells that read visited, unvisited and average figures from the item context's
 * expression map, under keys that subclasses set in their constructors. Totals add the two counts,
 * and the cell color compares a coverage value with the average.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CoverageItem;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public abstract class AbstractNCoverCoverageItem extends CoverageItem {

	private static final long serialVersionUID = 1L;
	
	@Alias
	private String visited;
	
	@Alias
	private String unvisited;
	
	/**
	 * 在ncover中，visited，unvisited，average都是指表达式上下文中的键
	 */
	@Alias
	private String average;

	public AbstractNCoverCoverageItem(AbstractRenderer renderer) {
		super(renderer);
	}

	public int getDetectedNumber(ItemContext context) {
		return getVisitedNumber(context);
	}

	public int getVisitedNumber(ItemContext context) {
		Map<String, Object> map = context.getExpressionContext();
		// A missing or unconvertible entry counts as 0.
		return MapUtils.getIntValue(map, getVisited(), 0);
	}

	public int getUnvisitedNumber(ItemContext context) {
		Map<String, Object> map = context.getExpressionContext();
		return MapUtils.getIntValue(map, getUnvisited(), 0);
	}

	/**
	 * For vbp 3 and ubp 1, the total is 4.
	 */
	public int getTotalNumber(ItemContext context) {
		int v = getVisitedNumber(context);
		int uv = getUnvisitedNumber(context);
		return v + uv;
	}

	/**
	 * Coverage 0.8 against an average of 0.75 returns #008C00, and 0.7 returns #FF1A00; with no
	 * average in the map the average is 0, so any non-negative coverage gets #008C00.
	 */
	public String getCoverageColor(double coverage, ItemContext context) {
		Map<String, Object> map = context.getExpressionContext();
		double average = MapUtils.getDoubleValue(map, getAverage(), 0);
		if (coverage >= average) {
			return "#008C00";
		} else {
			return "#FF1A00";
		}
	}

	public String getVisited() {
		return visited;
	}

	public void setVisited(String visited) {
		this.visited = visited;
	}

	public String getUnvisited() {
		return unvisited;
	}

	public void setUnvisited(String unvisited) {
		this.unvisited = unvisited;
	}

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}
}
