package com.welremex.quickbuild.plugin.alert.engine.util;

import com.google.common.collect.Range;
import com.welremex.quickbuild.util.TimeUtils;

public enum TimeSpan {
	/**
	 * Each range is measured back from the current time at the moment of the call, in
	 * milliseconds. For example, 3600000 ms is one hour.
	 */
	LAST_HOUR("1 hour", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(3600000L), 
					System.currentTimeMillis());
		}
	}, 
	LAST_2_HOURS("2 hours", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(7200000L), System.currentTimeMillis());
		}
	}, 
	LAST_4_HOURS("4 hours", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(14400000L), System.currentTimeMillis());
		}
	}, 
	LAST_DAY("day", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(86400000L), System.currentTimeMillis());
		}
	}, 
	LAST_WEEK("week", false) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(604800000L), System.currentTimeMillis());
		}
	}, 
	LAST_MONTH("month", false) {
		@Override
		public Range<Long> range() {
			// 2592000000 ms is 30 days. It exceeds the int range, so the L suffix is required.
			return Range.closed(TimeUtils.ago(2592000000L), System.currentTimeMillis());
		}
	}, 
	/**
	 * There is no fixed window, so this returns null. Callers that read the endpoints need another
	 * span.
	 */
	CUSTOM("Custom Period", false) {
		@Override
		public Range<Long> range() {
			return null;
		}
	};
	
	final String displayName;
	
	final boolean upperAlign;

	TimeSpan(String displayName, boolean upperAlign) {
		this.displayName = displayName;
		this.upperAlign = upperAlign;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isUpperAlign() {
		return upperAlign;
	}

	public abstract Range<Long> range();
}
