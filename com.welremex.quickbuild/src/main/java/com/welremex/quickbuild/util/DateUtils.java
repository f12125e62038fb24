package com.welremex.quickbuild.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Commons-lang DateUtils (addDays, addMonths, truncate, isSameDay ...) plus the formatting 
 * used for display.
 */
public class DateUtils extends org.apache.commons.lang.time.DateUtils {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Format specified date as date only, for example "2024-03-05". A null date gives an empty string.
	 */
	public static String formatDate(Date date) {
		return formatDate(date, DATE_FORMAT);
	}
	
	/**
	 * Format specified date with specified SimpleDateFormat pattern. A null date gives an empty string.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null)
			return "";
		// SimpleDateFormat is not thread safe, so a new one is made for each call.
		return new SimpleDateFormat(pattern).format(date);
	}
	
	/**
	 * Format specified date with date and time, for example "2024-03-05 14:07:09". A null date 
	 * gives an empty string.
	 */
	public static String formatDateTime(Date date) {
		return formatDate(date, DATETIME_FORMAT);
	}
	
	/**
	 * Format duration in milliseconds as H:mm:ss, for example 3723000 gives "1:02:03". Hours are 
	 * not wrapped at a day. A negative duration gets a leading minus sign.
	 */
	public static String formatDuration(long durationMillis) {
		String sign = "";
		if (durationMillis < 0) {
			sign = "-";
			durationMillis = -durationMillis;
		}
		long seconds = durationMillis / MILLIS_PER_SECOND;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		return String.format("%s%d:%02d:%02d", sign, hours, minutes, seconds);
	}
	
	/**
	 * Format duration in milliseconds with short unit words, leaving out leading zero units, for 
	 * example 3723000 gives "1h 2m 3s", 62000 gives "1m 2s" and 400 gives "0s".
	 */
	public static String formatDurationShortWords(long durationMillis) {
		String sign = "";
		if (durationMillis < 0) {
			sign = "-";
			durationMillis = -durationMillis;
		}
		long seconds = durationMillis / MILLIS_PER_SECOND;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		
		StringBuilder buffer = new StringBuilder(sign);
		if (days != 0)
			buffer.append(days).append("d ");
		if (days != 0 || hours != 0)
			buffer.append(hours).append("h ");
		if (days != 0 || hours != 0 || minutes != 0)
			buffer.append(minutes).append("m ");
		buffer.append(seconds).append("s");
		return buffer.toString();
	}
	
	/**
	 * Format the time passed since specified date in words, for example "just now", 
	 * "5 minutes ago", "1 day ago". A date in the future gives "in 5 minutes" and so on. 
	 * A null date gives an empty string.
	 */
	public static String formatAge(Date date) {
		if (date == null)
			return "";
		long diff = System.currentTimeMillis() - date.getTime();
		boolean future = diff < 0;
		long seconds = Math.abs(diff) / MILLIS_PER_SECOND;
		if (seconds < 10)
			return "just now";
		
		long amount;
		String unit;
		if (seconds < 60) {
			amount = seconds;
			unit = "second";
		} else if (seconds < 3600) {
			amount = seconds / 60;
			unit = "minute";
		} else if (seconds < 86400) {
			amount = seconds / 3600;
			unit = "hour";
		} else if (seconds < 30L * 86400) {
			amount = seconds / 86400;
			unit = "day";
		} else if (seconds < 365L * 86400) {
			amount = seconds / (30L * 86400);
			unit = "month";
		} else {
			amount = seconds / (365L * 86400);
			unit = "year";
		}
		String text = amount + " " + unit + (amount != 1? "s": "");
		return future? "in " + text: text + " ago";
	}
}
