/*
 * Converts Block values to and from strings. The default form is a colon-separated CSV record
 * startLine:endLine:color:message, and the pattern "XML" switches to XStream serialization through
 * VersionedDocument. typeCast sends strings through fromString with the default pattern, which is
 * null, so a plain string is always read as CSV. Database storage uses the same CSV string, and
 * fromDbObject reads it back.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVWriter;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.source.Block;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class BlockType extends ObjectType {

	private static final long serialVersionUID = 1L;
	
	public static final String ESCAPE_LF = "&#qbcr;";
	
	public BlockType() {
		nodeType = NodeType.CDATA;
	}

	@Override
	protected String getReadFormat() {
		return null;
	}
	
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(str)) 
			return null;
		
		if (XML_FORMAT.equalsIgnoreCase(pattern))
			return VersionedDocument.xstream.fromXML(str);
		
		try {			
			// Any failure is reported as a TypeCastException for the whole input. That includes
			// fewer than four tokens, or a start or end line that is not an integer. For example,
			// "3:7:red:oops" yields startLine 3, endLine 7, color "red" and message "oops".
			CSVParser parser = new CSVParser(':');
			String[] tokens = parser.parse(str);
			// getDefaultValue builds a new Block on every call, so filling it here never changes a
			// shared instance.
			Block block = getDefaultValue();
			block.setStartLine(Integer.valueOf(tokens[0]));
			block.setEndLine(Integer.valueOf(tokens[1]));
			block.setColor(tokens[2]);
			block.setMessage(tokens[3]);
			return block;
		} catch (Exception e) {
			throw new TypeCastException(str, this);
		}
	}

	public String asString(Object value, String pattern, Locale locale) {
		Block block = typeCast(value);
		if (block == null)
			return null;
		
		if (XML_FORMAT.equalsIgnoreCase(pattern))
			return VersionedDocument.xstream.toXML(block);
		
		StringWriter sw = new StringWriter();
		CSVWriter writer = new CSVWriter(sw, ':');
		try {
			List<String> fields = new ArrayList<String>();
			fields.add(String.valueOf(block.getStartLine()));
			fields.add(String.valueOf(block.getEndLine()));
			// A null color or message is written as an empty field. This keeps all four positions,
			// so fromString can still index tokens[2] and tokens[3].
			if (block.getColor() == null)
				fields.add("");
			else
				fields.add(block.getColor());
			if (block.getMessage() == null)
				fields.add("");
			else
				fields.add(block.getMessage());
			writer.join(fields);
			return sw.toString();
		} catch (IOException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(sw);
		}
	}
	
	public Block typeCast(Object from) {
		if (from == null)
			return null;
		else if (from instanceof Block)
			return (Block) from;
		else if (from instanceof String) 
			return (Block) fromString((String)from);
		else 
			throw new TypeCastException(from, this);
	}

	public String getDefaultPattern() {
		return null;
	}

	public String getType() {
		return "BLOCK";
	}

	public Class<?> getReturnedClass() {
		return Block.class;
	}
	
	public Block getDefaultValue() {
		return new Block();
	}

	/**
	 * A null pattern falls through to the CSV branch of asString. A null value is stored as null.
	 */
	public Object asDbObject(Object original) {
		return asString(original, null);
	}
	
	/**
	 * Convert db string back to object.
	 * 
	 * @param original
	 * 		Original string read from db. 
	 * @return
	 * 		Converted object.
	 */
	public Object fromDbObject(Object original) {
		return fromString((String)original, null);
	}
}
