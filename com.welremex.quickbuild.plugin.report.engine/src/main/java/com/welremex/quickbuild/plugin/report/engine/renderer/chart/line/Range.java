/*
 * Holds a lower and upper bound of a chart axis as doubles; the constructor and setters do not
 * check that min stays at or below max.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.chart.line;

import java.io.Serializable;

/**
 * Mutable lower and upper bound of the values of a chart axis.
 */
public class Range implements Serializable {

	private static final long serialVersionUID = 1L;

	private double min;
	
	private double max;

	public Range(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * Example: min 0 and max 2.5 print as "[0.0, 2.5]".
	 */
	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}

}
