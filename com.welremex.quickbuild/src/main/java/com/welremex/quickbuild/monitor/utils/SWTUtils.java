package com.welremex.quickbuild.monitor.utils;

/**
 * Text helpers of the tray monitor.
 */
public class SWTUtils {

	private SWTUtils() {
	}
	
	/**
	 * Formats milliseconds as hours, minutes and seconds, for example 3723000 as "1h 2m 3s" and
	 * 5000 as "5s". Null gives "".
	 */
	public static String formatDuration(Long millis) {
		if (millis == null)
			return "";
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		StringBuilder builder = new StringBuilder();
		if (hours != 0)
			builder.append(hours).append("h ");
		if (hours != 0 || minutes != 0)
			builder.append(minutes).append("m ");
		builder.append(seconds).append("s");
		return builder.toString();
	}
	
}
