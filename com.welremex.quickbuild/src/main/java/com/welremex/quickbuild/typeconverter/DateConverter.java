/*
 * Converts Date properties to and from strings. Output uses the date-only or date-and-time format
 * depending on whether the getter carries DateTime, while input accepts any of three formats
 * either way.
 */
package com.welremex.quickbuild.typeconverter;

import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.annotation.DateTime;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.StringEditor;

/**
 * Converter of date properties, in string form <em>yyyy-MM-dd</em>, or <em>yyyy-MM-dd HH:mm</em> 
 * if the getter is annotated with {@link DateTime}. 
 */
public class DateConverter implements TypeConverter {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
	
	/**
	 * Tried in this order: with seconds, with minutes, then date only. A date-only string fails
	 * the first two formats and matches the last.
	 */
	private static final String[] PARSE_FORMATS = {"yyyy-MM-dd HH:mm:ss", DATETIME_FORMAT, DATE_FORMAT};
	
	/**
	 * Read for the DateTime annotation on every call, both when formatting and when choosing the
	 * error message.
	 */
	private final Method getter;
	
	public DateConverter(Method getter) {
		this.getter = getter;
	}
	
	@Override
	public String toString(Object value) {
		if (value == null)
			return null;
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
		// between callers.
		if (getter.getAnnotation(DateTime.class) != null)
			return new SimpleDateFormat(DATETIME_FORMAT).format((Date) value);
		else
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
	}

	@Override
	public Object toObject(Class<?> type, String string) {
		if (StringUtils.isBlank(string))
			return null;
		string = string.trim();
		for (String format: PARSE_FORMATS) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			// Strict parsing rejects an out-of-range month or day instead of rolling it over into
			// the next one.
			dateFormat.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = dateFormat.parse(string, position);
			// parse with a ParsePosition accepts a prefix, so requiring the whole string to be
			// consumed rejects trailing text such as an extra word after a valid value.
			if (date != null && position.getIndex() == string.length())
				return date;
		}
		// The error message names the format used for display, even though the other formats are
		// still accepted.
		if (getter.getAnnotation(DateTime.class) != null)
			throw new ConversionException("Invalid date, expecting format " + DATETIME_FORMAT + ".");
		else
			throw new ConversionException("Invalid date, expecting format " + DATE_FORMAT + ".");
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		return new StringEditor(id, beanClass, property);
	}

}
