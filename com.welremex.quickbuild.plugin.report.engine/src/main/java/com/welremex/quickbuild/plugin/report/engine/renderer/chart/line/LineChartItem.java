/*
 * Holds one point of a line-chart series: the plotted value, the extremes seen inside its period,
 * its date range, the first and last build it covers, and that period's build counts.
 * LineChartData fills it through the setters and sums its counts into the series. toXML writes it
 * as an item element with string attributes.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.chart.line;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.util.DateRange;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LineChartItem implements XMLSerializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Plotted value: a single build's value, or an interval's sum or average, depending on the
	 * setting.
	 */
	private double value;
	private double max;
	
	/**
	 * Date grouping leaves this at Double.MAX_VALUE when the period has no rows, and toXML then
	 * drops the attribute.
	 */
	private double min;
	
	/* totalValue for the time period */
	private double totals;
	private DateRange dateRange;
	
	/**
	 * Package-private, like the counters below; for a per-build point, both refer to the same
	 * build.
	 */
	BuildFragment fromBuild;
	BuildFragment toBuild;
	
	/**
	 * Succeeded Builds in this time period;
	 */
	int succeeded;
	int failed;
	
	/**
	 * total Builds in this time period;
	 */
	int totalBuilds;
	
	/**
	 * valid Builds(have value of this data) in this time period;
	 */
	int validBuilds;

	public BuildFragment getFromBuild() {
		return fromBuild;
	}

	public void setFromBuild(BuildFragment fromBuild) {
		this.fromBuild = fromBuild;
	}

	public BuildFragment getToBuild() {
		return toBuild;
	}

	public void setToBuild(BuildFragment toBuild) {
		this.toBuild = toBuild;
	}

	public int getSucceeded() {
		return succeeded;
	}

	public void setSucceeded(int succeeded) {
		this.succeeded = succeeded;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public double getTotals() {
		return totals;
	}

	public void setTotals(double totals) {
		this.totals = totals;
	}

	public int getTotalBuilds() {
		return totalBuilds;
	}

	public void setTotalBuilds(int totalBuilds) {
		this.totalBuilds = totalBuilds;
	}

	public int getValidBuilds() {
		return validBuilds;
	}

	public void setValidBuilds(int validBuilds) {
		this.validBuilds = validBuilds;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}
	
	public void setMin(double min) {
		this.min = min;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	@Override
	public void fromXML(Element node) {
	}

	@Override
	public Element toXML() {
		Element node = DocumentHelper.createElement("item");
		node.addAttribute("value", String.valueOf(value));
		node.addAttribute("max", String.valueOf(max));
		
		if (min < Double.MAX_VALUE)  {
			node.addAttribute("min", String.valueOf(min));
		}
		
		// dateRange is dereferenced unconditionally, so it must be set before toXML; both grouping
		// passes in LineChartData set it. Build ids are written only when the build references are
		// non-null.
		node.addAttribute("dateRange", dateRange.format("yyyyMMdd"));
		
		if (fromBuild != null) {
			node.addAttribute("fromBuild", String.valueOf(fromBuild.getId()));
		}
		
		if (toBuild != null) {
			node.addAttribute("toBuild", String.valueOf(toBuild.getId()));
		}
		return node;
	}
}
