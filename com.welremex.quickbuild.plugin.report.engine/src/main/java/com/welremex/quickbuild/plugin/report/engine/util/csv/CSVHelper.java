package com.welremex.quickbuild.plugin.report.engine.util.csv;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Turns the named bean properties into one CSV line and back. Dates are written as milliseconds,
 * enums by name; a null property is an empty field.
 */
public class CSVHelper {

	public static String asString(Object bean, String[] attributes) {
		if (bean == null)
			return null;
		List<String> fields = new ArrayList<String>();
		try {
			for (String each: attributes) {
				Object value = PropertyUtils.getProperty(bean, each);
				if (value == null)
					fields.add("");
				else if (value instanceof Date)
					fields.add(String.valueOf(((Date) value).getTime()));
				else if (value instanceof Enum)
					fields.add(((Enum<?>) value).name());
				else
					fields.add(value.toString());
			}
			StringWriter sw = new StringWriter();
			new CSVWriter(sw).join(fields);
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException("Unable to write " + bean.getClass().getName() + " as CSV.", e);
		}
	}

	/**
	 * Sets the properties of the given bean from the fields of the text, in the order of the 
	 * attributes, and returns the bean.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T fromString(String text, T bean, String[] attributes) {
		String[] fields = new CSVParser().parse(text);
		try {
			for (int i = 0; i < attributes.length && i < fields.length; i++) {
				String field = fields[i];
				if (field.length() == 0)
					continue;
				Class<?> type = PropertyUtils.getPropertyType(bean, attributes[i]);
				Object value;
				if (type == String.class)
					value = field;
				else if (type == Long.class || type == long.class)
					value = Long.valueOf(field);
				else if (type == Integer.class || type == int.class)
					value = Integer.valueOf(field);
				else if (type == Double.class || type == double.class)
					value = Double.valueOf(field);
				else if (type == Boolean.class || type == boolean.class)
					value = Boolean.valueOf(field);
				else if (Date.class.isAssignableFrom(type))
					value = new Date(Long.parseLong(field));
				else if (type.isEnum())
					value = Enum.valueOf((Class<Enum>) type, field);
				else
					value = field;
				PropertyUtils.setProperty(bean, attributes[i], value);
			}
			return bean;
		} catch (Exception e) {
			throw new RuntimeException("Unable to read " + bean.getClass().getName() + " from CSV '" + text + "'.", e);
		}
	}

}
