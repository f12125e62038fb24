/*
 * Converts enum values to their constant names and back. Parsing trims the input, treats blank
 * input as null, and lists the valid names when no constant matches.
 */
package com.welremex.quickbuild.typeconverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.StringEditor;

/**
 * Converter of enum properties, in string form the name of the constant.
 */
public class EnumConverter implements TypeConverter {

	@Override
	public String toString(Object value) {
		if (value != null)
			return ((Enum<?>) value).name();
		else
			return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object toObject(Class<?> type, String string) {
		if (StringUtils.isBlank(string))
			return null;
		// constants with a body are instances of an anonymous subclass
		Class enumType = type;
		// Enum.valueOf needs the enum class itself, so the loop climbs superclasses until isEnum
		// holds; for a plain enum type the loop body never runs.
		while (!enumType.isEnum())
			enumType = enumType.getSuperclass();
		string = string.trim();
		try {
			return Enum.valueOf(enumType, string);
		} catch (IllegalArgumentException e) {
			// For an enum with constants RED and GREEN, the input "BLUE" yields "Invalid value
			// 'BLUE', should be one of: RED, GREEN.", with the names in declaration order.
			List<String> names = new ArrayList<String>();
			for (Object constant: enumType.getEnumConstants())
				names.add(((Enum<?>) constant).name());
			throw new ConversionException("Invalid value '" + string + "', should be one of: " 
					+ StringUtils.join(names, ", ") + ".");
		}
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		return new StringEditor(id, beanClass, property);
	}

}
