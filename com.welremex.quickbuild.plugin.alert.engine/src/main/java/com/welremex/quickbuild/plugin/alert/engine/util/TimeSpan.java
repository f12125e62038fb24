/*
 * Lists the relative time windows offered for a query, each with a display name and an alignment
 * flag. Every constant overrides range to build a closed Guava range of epoch milliseconds that
 * ends at the current clock reading, so each call yields a fresh window rather than a cached one.
 */
package com.welremex.quickbuild.plugin.alert.engine.util;

import com.google.common.collect.Range;
import com.welremex.quickbuild.util.TimeUtils;

public enum TimeSpan {
	/**
	 * Each range is measured back from the current time at the moment of the call.
	 */
	LAST_HOUR("1 hour", true) {
		@Override
		public Range<Long> range() {
			// The start comes from TimeUtils.ago and the end from a separate clock read.
			return Range.closed(TimeUtils.ago(TimeUtils.HOUR), 
					System.currentTimeMillis());
		}
	}, 
	LAST_2_HOURS("2 hours", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(2 * TimeUtils.HOUR), System.currentTimeMillis());
		}
	}, 
	LAST_4_HOURS("4 hours", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(4 * TimeUtils.HOUR), System.currentTimeMillis());
		}
	}, 
	LAST_DAY("day", true) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(TimeUtils.DAY), System.currentTimeMillis());
		}
	}, 
	LAST_WEEK("week", false) {
		@Override
		public Range<Long> range() {
			return Range.closed(TimeUtils.ago(7 * TimeUtils.DAY), System.currentTimeMillis());
		}
	}, 
	LAST_MONTH("month", false) {
		@Override
		public Range<Long> range() {
			// A month is a fixed 30 days here, not a calendar month.
			return Range.closed(TimeUtils.ago(30 * TimeUtils.DAY), System.currentTimeMillis());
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
	
	/**
	 * True only for the hour-based spans and LAST_DAY.
	 */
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

	/**
	 * Each constant supplies its own body, so a new constant must define one.
	 */
	public abstract Range<Long> range();
}
