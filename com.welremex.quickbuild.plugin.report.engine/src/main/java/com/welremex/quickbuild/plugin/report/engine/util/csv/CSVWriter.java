package com.welremex.quickbuild.plugin.report.engine.util.csv;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes fields separated by the delimiter, escaped by {@link CSVEscape}. The writer is neither
 * flushed nor closed here.
 */
public class CSVWriter {

	private static final String LINE_SEPARATOR = "\n";

	private final Writer writer;
	
	private final char delimiter;

	public CSVWriter(Writer writer) {
		this(writer, CSVParser.DEFAULT_DELIMITER);
	}

	public CSVWriter(Writer writer, char delimiter) {
		this.writer = writer;
		this.delimiter = delimiter;
	}

	/**
	 * Writes the fields on the current line, without a line break. A null field is written empty.
	 */
	public void join(List<String> fields) throws IOException {
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				writer.write(delimiter);
			CSVEscape.escapeCSV(writer, fields.get(i), delimiter);
		}
	}

	/**
	 * Writes the fields followed by a line break.
	 */
	public void writeLine(List<String> fields) throws IOException {
		join(fields);
		writer.write(LINE_SEPARATOR);
	}

}
