package com.welremex.quickbuild.web.chart;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rendered chart image kept by DefaultChartManager until it has been read often enough or has
 * lived too long.
 */
public class CachedChart {

	private byte[] data;
	
	private Date timestamp;
	
	private final AtomicInteger accessTimes = new AtomicInteger();

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Counts one more read and returns the count including it. Requests may read the same chart
	 * concurrently, so the counter is atomic.
	 */
	public int increaseAccessTimes() {
		return accessTimes.incrementAndGet();
	}
	
}
