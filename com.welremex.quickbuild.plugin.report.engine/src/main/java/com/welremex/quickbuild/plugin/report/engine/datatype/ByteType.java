/*
 * Maps a single-byte number between Java values, text and a SMALLINT column, narrowing any number
 * the parent's conversion yields to a byte. Text without a pattern is parsed by Byte.valueOf; with
 * a pattern, the commons-validator byte routine both parses and formats it.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.validator.routines.ByteValidator;

public class ByteType extends AbstractNumericType {

	private static final long serialVersionUID = 1L;

	@Override
	public Byte typeCast(Object from) {
		// Any number from toNumber is narrowed with byteValue, which keeps only the low eight
		// bits: 300 becomes 44 and 128 becomes -128.
		Number number = toNumber(from);
		if (number == null)
			return null;
		else
			return number.byteValue();
	}

	@Override
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(str))
			return null;
		else if (Strings.isNullOrEmpty(pattern))
			return Byte.valueOf(str);
		else
			return ByteValidator.getInstance().validate(str, pattern, locale);
	}

	@Override
	public String asString(Object value, String pattern, Locale locale) {
        Byte b = typeCast(value);
        if(b == null)
            return null;
		return ByteValidator.getInstance().format(b, pattern, locale);
	}

	@Override
	public Byte getDefaultValue() {
		return (byte) 0;
	}

	@Override
	public String getDefaultPattern() {
		return null;
	}

	@Override
	public Class<?> getReturnedClass() {
		return Byte.class;
	}

	@Override
	public String getSqlType() {
		return "SMALLINT";
	}

	@Override
	public String getType() {
		return "BYTE";
	}

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            // ResultSet.getByte returns 0 for SQL NULL, so wasNull is checked to read a null column
            // back as null.
            byte value = rs.getByte(columnName);
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
        	throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
