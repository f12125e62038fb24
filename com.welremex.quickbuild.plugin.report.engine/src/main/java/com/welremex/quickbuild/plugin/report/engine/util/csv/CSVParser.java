package com.welremex.quickbuild.plugin.report.engine.util.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of delimiter separated values. A field may be quoted with double quotes, inside
 * which the delimiter is plain text and a doubled quote stands for one quote. Unquoted fields are
 * trimmed; quoted fields are kept as written.
 */
public class CSVParser {

	public static final char DEFAULT_DELIMITER = ',';
	
	public static final char QUOTE = '"';

	private final char delimiter;

	public CSVParser() {
		this(DEFAULT_DELIMITER);
	}

	public CSVParser(char delimiter) {
		this.delimiter = delimiter;
	}

	public String[] parse(String text) {
		List<String> tokens = tokenize(text);
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * A null or empty text gives an empty list.
	 */
	public List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<String>();
		if (text == null || text.length() == 0)
			return tokens;

		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (inQuotes) {
				if (c == QUOTE) {
					if (i + 1 < text.length() && text.charAt(i + 1) == QUOTE) {
						current.append(QUOTE);
						i++;
					} else {
						inQuotes = false;
					}
				} else {
					current.append(c);
				}
			} else if (c == QUOTE && current.toString().trim().length() == 0) {
				current.setLength(0);
				inQuotes = true;
				quoted = true;
			} else if (c == delimiter) {
				tokens.add(quoted ? current.toString() : current.toString().trim());
				current.setLength(0);
				quoted = false;
			} else if (!quoted) {
				current.append(c);
			}
			i++;
		}
		tokens.add(quoted ? current.toString() : current.toString().trim());
		return tokens;
	}

}
