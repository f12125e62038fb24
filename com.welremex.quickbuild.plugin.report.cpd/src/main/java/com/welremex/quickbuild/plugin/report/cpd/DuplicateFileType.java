/*
 * Lets the report engine convert and store DuplicateFile values as the text "line:path". asString
 * writes that form and fromString parses it back, and the value sits in a VARCHAR column. typeCast
 * and asDbObject accept either the object or its text, so values arriving as objects, as strings
 * or from the database all pass through the same two conversions.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.welremex.quickbuild.plugin.report.engine.datatype.AbstractDataType;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DuplicateFileType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	@Override
	public String asString(Object value, String pattern, Locale locale) {
		if (value == null){
			return null;
		} else {
			DuplicateFile df = (DuplicateFile)value;
			return df.getLine() + ":" + df.getPath();
		}
	}

	@Override
	public Object fromString(String str, String pattern, Locale locale) {
		if (StringUtils.isEmpty(str)){
			return null;
		} else {
			String[] tokens = str.split(":", 2);
			if (tokens.length != 2){
				// Text with no colon cannot form a DuplicateFile and is reported as a cast
				// failure.
				throw new TypeCastException(str, this);
			}
			return new DuplicateFile(Integer.valueOf(tokens[0]), tokens[1]);
		}
	}
	
	@Override
	public Object readFromNode(Element parentNode, String nodeName, Locale locale) {
		return super.readFromNode(parentNode, nodeName, locale);
	}

	@Override
	public void writeToNode(Element parentNode, String nodeName, Object value, Locale locale) {
		super.writeToNode(parentNode, nodeName, value, locale);
	}
	
	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public Class<?> getReturnedClass() {
		return DuplicateFile.class;
	}

	@Override
	public Object typeCast(Object from) {
		if (from == null){
			return null;
		} else if (from instanceof DuplicateFile){
			return from;
		} else if (from instanceof String){
			// A string is expected in the line:path form that asString produces.
			return this.fromString((String)from);
		} else {
			throw new TypeCastException(from, this);
		}
	}

	@Override
	public String getType() {
		return this.getClass().getName();
	}

	@Override
	public String getSqlType() {
		return "VARCHAR";
	}

	@Override
	public Object asDbObject(Object object) {
		if (object == null){
			return null;
		} else if (object instanceof String){
			return object;
		} else if (object instanceof DuplicateFile){
			// An object is flattened to the same line:path text that fromDbObject reads back.
			return this.asString(object);
		} else {
			throw new TypeCastException(object, this);
		}
	}

	@Override
	public String getDefaultPattern() {
		return null;
	}

	@Override
	public Object fromDbObject(ResultSet rs, String columnName) {
		try {
			// A SQL NULL comes back as null from getString, and fromString's empty check then
			// returns null.
			String str = rs.getString(columnName);
			return this.fromString(str);
		} catch (SQLException e) {
			throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
		}
	}
}
