/*
 * Converts CloverLine blocks to and from text, either as XStream XML or in the compact form of
 * seven colon-separated fields described on the class. getWriteFormat makes XML the format used
 * for writing, while fromString and asString fall back to the compact form for any other pattern.
 */
package com.welremex.quickbuild.plugin.report.clover.line;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.datatype.BlockType;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVWriter;
import com.welremex.quickbuild.web.page.source.Block;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import org.apache.wicket.util.io.IOUtils;

/**
 * 
 * Format for the Block can be either in compact format or in XML format
 * <pre>
 * formats := compact | XML
 * compact := startLine:endLine:count:falseCount:trueCount:complexity:type
 * </pre>
 *
 */
public class CloverLineType extends BlockType {

	private static final long serialVersionUID = 1L;

	@Override
	public CloverLine getDefaultValue() {
		return new CloverLine();
	}

	@Override
	protected String getWriteFormat() {
		return "XML";
	}

	@Override
	public Object fromString(String text, String pattern, Locale locale) {
		// Null or empty text yields null, not a default CloverLine.
		if (Strings.isNullOrEmpty(text))
			return null;
		if ("XML".equalsIgnoreCase(pattern)) {
			return VersionedDocument.xstream.fromXML(text);
		}
		try {
			String[] tokens = new CSVParser(':').parse(text);
			CloverLine line = getDefaultValue();
			int i=0;
			line.setStartLine(Integer.valueOf(tokens[i++]));
			line.setEndLine(Integer.valueOf(tokens[i++]));
			line.setCount(Integer.valueOf(tokens[i++]));
			line.setFalseCount(Integer.valueOf(tokens[i++]));
			line.setTrueCount(Integer.valueOf(tokens[i++]));
			line.setComplexity(Integer.valueOf(tokens[i++]));
			// The type token must be the exact enum name such as CONDITIONAL, as asString writes
			// it, not the short names LineType.of accepts.
			line.setLineType(CloverLine.LineType.valueOf(tokens[i++]));
			return line;
		} catch (Exception e) {
			// Any problem here, whether too few tokens, a non-numeric field or an unknown type,
			// becomes a TypeCastException carrying the input text.
			throw new TypeCastException(text, this);
		}
	}

	@Override
	public String asString(Object value, String pattern, Locale locale) {
		Block block = typeCast(value);
		if (block == null)
			return null;
		if ("XML".equalsIgnoreCase(pattern))
			return VersionedDocument.xstream.toXML(block);
		
		// The compact path assumes the block is a CloverLine, and a null lineType throws on the
		// last field.
		CloverLine line = (CloverLine) block;
		StringWriter sw = new StringWriter();
		CSVWriter writer = new CSVWriter(sw, ':');
		List<String> tokens = Lists.newArrayList();
		tokens.add(String.valueOf(line.getStartLine()));
		tokens.add(String.valueOf(line.getEndLine()));
		tokens.add(String.valueOf(line.getCount()));
		tokens.add(String.valueOf(line.getFalseCount()));
		tokens.add(String.valueOf(line.getTrueCount()));
		tokens.add(String.valueOf(line.getComplexity()));
		tokens.add(line.getLineType().name());
		try {
			writer.join(tokens);
			return sw.toString();
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(sw);
		}
	}
}
