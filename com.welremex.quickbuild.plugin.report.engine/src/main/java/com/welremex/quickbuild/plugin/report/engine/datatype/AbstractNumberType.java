/*
 * Shared conversion logic for numeric data types, from text to number and back, where subclasses
 * supply the format-driven conversion through internalAsString and internalFromString. Null or
 * empty input yields null, and an empty format falls back to toString or typeCast instead of the
 * subclass hooks.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.BigDecimalValidator;

/**
 * Base class for numeric data types.
 */
public abstract class AbstractNumberType extends AbstractDataType {
	
	private static final long serialVersionUID = 1L;
	
	abstract String internalAsString(Object value, String format, Locale locale);

	abstract Object internalFromString(String value, String format, Locale locale);
	
	public String asString(Object value, String format, Locale locale) {
		if (value == null)
			return null;

		// Without a format the value is printed as it is and no cast is done, so a String value
		// passes through unchanged.
		if (StringUtils.isEmpty(format))
			return value.toString();
		
		Number tvalue = (Number) typeCast(value);

		return internalAsString(tvalue, format, locale);
	}

	public Object fromString(String value, String format, Locale locale) {
		if (StringUtils.isEmpty(value))
			return null;

		// A case-insensitive "NaN" maps to the Integer 0 instead of a parsed number, and toNumber
		// does the same.
		if ("NaN".equalsIgnoreCase(value))
			return 0;
		
		if (StringUtils.isEmpty(format))
			return typeCast(value);
		
		return internalFromString(value, format, locale);
	}
	
	@Override
	public boolean isNumericType() {
		return true;
	}
	
	public Number toNumber(Object value) {
		if(value == null)
			return null;
		if(value instanceof Number)
			return (Number)value;
		if(value instanceof Boolean)
			return (Boolean)value ? 1 : 0;
		if(value instanceof String) {
			if ("NaN".equalsIgnoreCase((String) value))
				return 0;
			
			// Any other string goes through BigDecimalValidator, which returns null for text it
			// cannot parse; for example "12.5" becomes the BigDecimal 12.5.
			return BigDecimalValidator.getInstance().validate((String) value);
		}
		throw new TypeCastException(value, this);
	}	
}
