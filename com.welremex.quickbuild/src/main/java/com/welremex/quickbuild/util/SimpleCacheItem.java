/*
 * Pairs a cached value with the Date captured when the item is constructed.
 */
package com.welremex.quickbuild.util;

import java.util.Date;

public class SimpleCacheItem<T> {
	private T data;
	private Date timestamp = new Date();
	
	public SimpleCacheItem(T data) {
		this.data = data;
	}
	
	public T getData() {
		return data;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
}
