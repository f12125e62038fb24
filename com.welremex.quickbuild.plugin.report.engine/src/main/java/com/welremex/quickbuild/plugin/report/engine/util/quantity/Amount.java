package com.welremex.quickbuild.plugin.report.engine.util.quantity;

/**
 * A data size with its unit, convertible to another unit.
 */
public class Amount {

	private final double value;
	
	private final Data unit;

	private Amount(double value, Data unit) {
		this.value = value;
		this.unit = unit;
	}

	public static Amount of(double value, Data unit) {
		return new Amount(value, unit);
	}

	public double getValue() {
		return value;
	}

	public Data getUnit() {
		return unit;
	}

	/**
	 * The amount in the given unit, rounded to a whole number.
	 */
	public long as(Data target) {
		return Math.round(value * unit.getBytes() / target.getBytes());
	}

	@Override
	public String toString() {
		return Data.formatBytes(value * unit.getBytes());
	}

}
