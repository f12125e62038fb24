/*
 * Handles Boolean values. It converts Booleans, numbers and strings, formats them with an optional
 * "True:False" pattern such as "Yes:No", and stores them in a BOOLEAN SQL column. Both typeCast
 * and fromString treat any number whose intValue is above zero as true.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.exception.ParseException;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Data type for boolean values. 
 *
 */
public class BooleanType extends AbstractDataType {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isPrimitiveType() {
		return true;
	}

	/**
	 * Default value of boolean type is false.
	 */	
	public Object getDefaultValue() {
		return Boolean.FALSE;
	}
	
	public Class<?> getReturnedClass() {
		return Boolean.class;
	}
	
	/**
	 * Numbers are truncated by intValue before the test. So 2 is true, while 0.7 and -1 are false.
	 * Strings are accepted only as "true" or "false" in any case; every other input throws
	 * TypeCastException.
	 */
	public Boolean typeCast(Object from) {
		if (from == null)
			return null;
		else if (from instanceof Boolean)
			return (Boolean) from;
		else if (from instanceof Number) 
			return ((Number)from).intValue() > 0 ? Boolean.TRUE : Boolean.FALSE;
		else if (from instanceof String) {
			if ("true".equalsIgnoreCase((String)from))
				return Boolean.TRUE;
			else if ("false".equalsIgnoreCase((String)from))
				return Boolean.FALSE;
		}
		throw new TypeCastException(from, this);
	}
	
	public Number toNumber(Object value) {
		if (value == null)
			return null;
		
		Boolean b = typeCast(value);
		return b.booleanValue() ? 1 : 0;
	}
	
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(str))
			return null;
		
		// The checks run in a fixed order: the literal words first, then any decimal number ("5"
		// gives TRUE), then the pattern. With pattern "Yes:No", "no" gives FALSE. Without a
		// pattern, "no" throws.
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false"))
			return new Boolean(str.toLowerCase());

		Number number;
		try {
			number = new BigDecimal(str);
			if (number != null)
				return number.intValue()>0? Boolean.TRUE: Boolean.FALSE;
		} catch (NumberFormatException e) {
		}
		
		if (pattern == null)
			throw new TypeCastException(str, this);
		
		// StringUtils.split drops empty tokens. A pattern like ":No" yields one token and is
		// rejected, so both labels must be non-empty.
		String[] tokens = StringUtils.split(pattern, ":");
		if (tokens.length != 2)
			throw new ParseException("The pattern for BooleanType should be True:False format.");
		
		if (str.equalsIgnoreCase(tokens[0]))
			return Boolean.TRUE;
		if (str.equalsIgnoreCase(tokens[1]))
			return Boolean.FALSE;

		throw new TypeCastException(str, this);
	}

	public String asString(Object value, String pattern, Locale locale) {
		Boolean b = typeCast(value);
		if (b == null)
			return null;
		
		// Without a pattern the result is Boolean.toString, either "true" or "false". Either word
		// can be parsed back by fromString.
		if (pattern == null)
			return b.toString();
		
		String[] tokens = StringUtils.split(pattern, ":");
		if (tokens.length != 2)
			throw new ParseException("The pattern for BooleanType should be True:False format.");
		
		return b.booleanValue()?tokens[0]:tokens[1];
	}

	public String getDefaultPattern() {
		return null;
	}

	/**
	 * A null value is stored as FALSE, so null and false look the same in the database.
	 */
	public Object asDbObject(Object original) {
		Object b = typeCast(original);
		return b==null?getDefaultValue():b;
	}
	
	/**
	 * Convert db value back to object.
	 * 
	 * @param original
	 * 		Original value read from db. 
	 * @return
	 * 		Converted object.
	 */
	public Object fromDbObject(Object original) {
		return typeCast(original);
	}
	
	/**
	 * Return type name of this data type.
	 */
	public String getType() {
		return "BOOLEAN";
	}
	
	public String getSqlType() {
		return "BOOLEAN";
	}
	
	/**
	 * JDBC getBoolean returns false for SQL NULL, so a null column comes back as FALSE rather than
	 * null.
	 */
	public Object fromDbObject(ResultSet rs, String colDef) {
		try {
			return rs.getBoolean(colDef);
		} catch (SQLException e) {
			throw new DatabaseException("Retrieve column " + colDef + " with data type " + this + " failed.", e);
		}
	}

}
