package com.welremex.quickbuild.plugin.scm.tfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates printed by "tf history -format:detailed", for example
 * "Thursday, March 25, 2010 4:52:39 PM". The English forms of the client are tried in turn.
 */
public class DateUtils {

	private static final String[] PATTERNS = new String[] {
		"EEEE, MMMM d, yyyy h:mm:ss a",
		"EEEE, MMMM d, yyyy H:mm:ss",
		"EEEE, d MMMM yyyy HH:mm:ss",
		"d MMMM yyyy HH:mm:ss",
		"MMMM d, yyyy h:mm:ss a",
		"M/d/yyyy h:mm:ss a",
		"M/d/yyyy H:mm:ss",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd HH:mm:ss"
	};
	
	public static Date parseDate(String text) throws ParseException {
		if (text == null)
			throw new ParseException("Date text is null", 0);
		String trimmed = text.trim();
		for (String pattern: PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(trimmed);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new ParseException("Unparseable date: \"" + trimmed + "\"", 0);
	}
	
}
