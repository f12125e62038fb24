/*
 * Converts between text and the Level enum. asString writes the constant's name, fromString
 * matches text by prefix, and typeCast passes Level values through and sends strings to
 * fromString.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class LevelType extends EnumType {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public String asString(Object o, String format, Locale locale) throws TypeCastException {
		if (o==null) return null;
		
		if (o instanceof Level)
			return ((Level)o).name();
		else
			throw new TypeCastException(o, this);
	}

	@Override
	public Object fromString(String str, String format, Locale locale) throws TypeCastException {
		// Null or empty text gives null instead of an exception.
		if (StringUtils.isEmpty(str))
			return null;
		
		// Matching is by prefix and is case-sensitive. "ErrorX" gives Error because trailing text
		// is ignored, while "error" throws TypeCastException.
		if (str.startsWith("CriticalError"))
			return Level.CriticalError;
		else if (str.startsWith("Error"))
			return Level.Error;
		else if (str.startsWith("CriticalWarning"))
			return Level.CriticalWarning;
		else if (str.startsWith("Warning"))
			return Level.Warning;
		else if (str.startsWith("Information"))
			return Level.Information;
		else
			throw new TypeCastException(str, this);
	}

	@Override
	public Object typeCast(Object object) throws TypeCastException {
		if (object==null) 
			return null;
		
		if (object instanceof Level)
			return object;
		else if (object instanceof String)
			return fromString((String)object, null, null);
		else
			throw new TypeCastException(object, this);
	}
	
	@Override
	public Class<?> getReturnedClass() {
		return Level.class;
	}

	@Override
	public String getType() {
		return getClass().getName();
	}

}
