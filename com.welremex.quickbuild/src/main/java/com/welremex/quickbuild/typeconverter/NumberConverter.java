/*
 * Converts numeric property values to and from text. toString uses the value's own toString, while
 * toObject trims the input and picks a parser by the exact target class; blank input becomes null
 * for wrappers and an error for primitives.
 */
package com.welremex.quickbuild.typeconverter;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.StringEditor;

/**
 * Converter of int, long, short, double and float properties and their wrappers.
 */
public class NumberConverter implements TypeConverter {

	@Override
	public String toString(Object value) {
		if (value != null)
			return value.toString();
		else
			return null;
	}

	@Override
	public Object toObject(Class<?> type, String string) {
		if (StringUtils.isBlank(string)) {
			// A primitive cannot hold null, so blank input fails for an int property but yields
			// null for an Integer property.
			if (type.isPrimitive())
				throw new ConversionException("This property is required.");
			else
				return null;
		}
		string = string.trim();
		try {
			// Matching is by exact class, so a type such as byte or BigDecimal reaches the
			// unsupported-type error, which passes through the NumberFormatException handler
			// untouched.
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(string);
			else if (type == long.class || type == Long.class)
				return Long.valueOf(string);
			else if (type == short.class || type == Short.class)
				return Short.valueOf(string);
			else if (type == double.class || type == Double.class)
				return Double.valueOf(string);
			else if (type == float.class || type == Float.class)
				return Float.valueOf(string);
			else
				throw new ConversionException("Unsupported number type: " + type.getName());
		} catch (NumberFormatException e) {
			// The message depends on the kind of number: "1.5" for an int property gives "Should
			// be an integer.", and "abc" for a double property gives "Should be a number."
			if (isInteger(type))
				throw new ConversionException("Should be an integer.");
			else
				throw new ConversionException("Should be a number.");
		}
	}
	
	private static boolean isInteger(Class<?> type) {
		return type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class;
	}
	
	/**
	 * True for exactly the ten classes that toObject can parse.
	 */
	static boolean isNumberType(Class<?> type) {
		return isInteger(type) || type == double.class || type == Double.class 
				|| type == float.class || type == Float.class;
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		return new StringEditor(id, beanClass, property);
	}

}
