/*
 * Converts durations held as long milliseconds to and from text. asString chooses the word, short
 * word or clock form by pattern and passes any other pattern to LongType. fromString first tries a
 * plain long. It then sums every number-and-unit pair it finds in the text.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportConstants;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration in milliseconds. Pattern "WORD" (the default) writes "1 hour 2 minutes 3 seconds",
 * "SHORT" writes "1h 2m 3s", "HH:mm:ss" writes "01:02:03"; without a pattern the plain milliseconds
 * are written. Both word forms and plain milliseconds are read back.
 */
public class DurationType extends LongType {

	private static final long serialVersionUID = 1L;

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * The three arrays run in parallel, from largest unit to smallest, and format indexes them
	 * together.
	 */
	private static final long[] UNITS = {DAY, HOUR, MINUTE, SECOND};
	private static final String[] WORDS = {"day", "hour", "minute", "second"};
	private static final String[] SHORTS = {"d", "h", "m", "s"};

	/**
	 * "ms" is listed before "m", so "5ms" reads as milliseconds, not minutes. The trailing \b
	 * makes each unit end at a word boundary.
	 */
	private static final Pattern PART = Pattern.compile(
			"(\\d+(?:\\.\\d+)?)\\s*(ms|milliseconds?|d|days?|h|hours?|m|mins?|minutes?|s|secs?|seconds?)\\b",
			Pattern.CASE_INSENSITIVE);

	@Override
	public String getType() {
		return ReportConstants.DATA_TYPE_DURATION;
	}

	@Override
	public String getDefaultPattern() {
		return ReportConstants.FMT_WORD;
	}

	@Override
	public String asString(Object value, String pattern, Locale locale) {
		if (ReportConstants.FMT_WORD.equalsIgnoreCase(pattern)) {
			Long l = typeCast(value);
			return l == null ? null : format(l, false);
		} else if (ReportConstants.FMT_SHORT_WORD.equalsIgnoreCase(pattern)) {
			Long l = typeCast(value);
			return l == null ? null : format(l, true);
		} else if (ReportConstants.FMT_LONG_TIME.equals(pattern)) {
			Long l = typeCast(value);
			// Hours do not wrap at a day. For example, 90061000 ms gives "25:01:01". Unlike the
			// word patterns, this pattern is compared case-sensitively.
			return l == null ? null : String.format("%02d:%02d:%02d", l / HOUR, l % HOUR / MINUTE, l % MINUTE / SECOND);
		} else {
			return super.asString(value, pattern, locale);
		}
	}

	@Override
	public Object fromString(String text, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(text))
			return null;
		String trimmed = text.trim();
		try {
			// A plain number is taken as milliseconds whatever the pattern, so "3600000" stays
			// 3600000.
			return Long.valueOf(trimmed);
		} catch (NumberFormatException e) {
		}
		if (ReportConstants.FMT_WORD.equalsIgnoreCase(pattern) || ReportConstants.FMT_SHORT_WORD.equalsIgnoreCase(pattern)
				|| Strings.isNullOrEmpty(pattern)) {
			Long parsed = parse(trimmed);
			if (parsed != null)
				return parsed;
			// With a word pattern, unparseable text throws. With no pattern, it falls through to
			// LongType's parsing.
			if (!Strings.isNullOrEmpty(pattern))
				throw new TypeCastException(text, this);
		}
		return super.fromString(text, pattern, locale);
	}

	private static String format(long millis, boolean shortForm) {
		// Durations under a second are written as milliseconds. For example, 500 gives "500 ms",
		// or "500ms" in short form.
		if (millis < SECOND) {
			return shortForm ? millis + "ms" : millis + " ms";
		}
		StringBuilder sb = new StringBuilder();
		long rest = millis;
		// Each unit takes as many whole counts as fit, from days down, and zero counts are
		// skipped. For example, 3723000 gives "1 hour 2 minutes 3 seconds". Milliseconds left
		// under a second are dropped, so 1500 gives "1 second".
		for (int i = 0; i < UNITS.length; i++) {
			long count = rest / UNITS[i];
			rest = rest % UNITS[i];
			if (count == 0)
				continue;
			if (sb.length() > 0)
				sb.append(" ");
			if (shortForm)
				sb.append(count).append(SHORTS[i]);
			else
				sb.append(count).append(" ").append(WORDS[i]).append(count > 1 ? "s" : "");
		}
		return sb.toString();
	}

	private static Long parse(String text) {
		Matcher m = PART.matcher(text);
		double total = 0;
		boolean found = false;
		// Every match is added in, and text between matches is ignored. For example, "1.5h 30s"
		// gives 5400000 + 30000 = 5430000. The "ms" and "milli" checks come before the "m" check
		// so that minutes are not taken for milliseconds. Fractions are rounded only once, at the
		// end.
		while (m.find()) {
			found = true;
			double amount = Double.parseDouble(m.group(1));
			String unit = m.group(2).toLowerCase();
			if (unit.startsWith("ms") || unit.startsWith("milli"))
				total += amount;
			else if (unit.startsWith("d"))
				total += amount * DAY;
			else if (unit.startsWith("h"))
				total += amount * HOUR;
			else if (unit.startsWith("m"))
				total += amount * MINUTE;
			else
				total += amount * SECOND;
		}
		// Text with no number-and-unit pair gives null, which fromString treats as a failed parse.
		return found ? Long.valueOf(Math.round(total)) : null;
	}

}
