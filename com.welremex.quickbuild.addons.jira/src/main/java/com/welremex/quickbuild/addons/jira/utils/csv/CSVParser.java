package com.welremex.quickbuild.addons.jira.utils.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of comma separated values. A value may be put in double quotes to hold commas,
 * with "" standing for a quote inside; values outside quotes are trimmed, and empty ones are
 * dropped.
 */
public class CSVParser {

	public String[] parse(String line) {
		List<String> values = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						current.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					current.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				wasQuoted = true;
				current.setLength(0);
			} else if (c == ',') {
				add(values, current, wasQuoted);
				current.setLength(0);
				wasQuoted = false;
			} else if (!wasQuoted) {
				current.append(c);
			}
		}
		if (quoted)
			throw new IllegalArgumentException("Unclosed quote in: " + line);
		add(values, current, wasQuoted);
		return values.toArray(new String[values.size()]);
	}

	private static void add(List<String> values, StringBuilder current, boolean wasQuoted) {
		String value = wasQuoted ? current.toString() : current.toString().trim();
		if (value.length() != 0)
			values.add(value);
	}
}
