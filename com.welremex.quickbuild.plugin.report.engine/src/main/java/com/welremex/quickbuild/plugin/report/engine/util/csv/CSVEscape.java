package com.welremex.quickbuild.plugin.report.engine.util.csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one field so that {@link CSVParser} reads it back unchanged.
 */
public class CSVEscape {

	/**
	 * Quotes the text when it holds the delimiter, a quote, a line break or leading/trailing blanks;
	 * quotes inside are doubled. A null text writes nothing.
	 */
	public static void escapeCSV(Writer writer, String text, char delimiter) {
		if (text == null)
			return;
		try {
			if (needsQuote(text, delimiter)) {
				writer.write(CSVParser.QUOTE);
				writer.write(text.replace("\"", "\"\""));
				writer.write(CSVParser.QUOTE);
			} else {
				writer.write(text);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean needsQuote(String text, char delimiter) {
		if (text.length() == 0)
			return false;
		if (text.indexOf(delimiter) >= 0 || text.indexOf(CSVParser.QUOTE) >= 0 
				|| text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0)
			return true;
		return Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1));
	}

}
