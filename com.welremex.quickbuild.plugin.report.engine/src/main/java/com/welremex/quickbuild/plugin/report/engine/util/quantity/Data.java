package com.welremex.quickbuild.plugin.report.engine.util.quantity;

import java.text.DecimalFormat;

/**
 * Units of data size, each a power of 1024 bytes.
 */
public enum Data {
	BYTES(1L, "B"), 
	KB(1L << 10, "KB"), 
	MB(1L << 20, "MB"), 
	GB(1L << 30, "GB"), 
	TB(1L << 40, "TB");

	private final long bytes;
	
	private final String symbol;

	private Data(long bytes, String symbol) {
		this.bytes = bytes;
		this.symbol = symbol;
	}

	public long getBytes() {
		return bytes;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Formats a number of bytes with the largest unit that keeps the value at least 1, e.g. 
	 * 1536 gives "1.5 KB".
	 */
	public static String formatBytes(double bytes) {
		Data unit = BYTES;
		for (Data each: values()) {
			if (Math.abs(bytes) >= each.bytes)
				unit = each;
		}
		return new DecimalFormat("#,##0.##").format(bytes / unit.bytes) + " " + unit.symbol;
	}

}
