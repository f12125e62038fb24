package com.welremex.quickbuild.typeconverter;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.editor.BooleanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.StringEditor;

/**
 * Converter of boolean properties, in string form "true" or "false".
 */
public class BooleanConverter implements TypeConverter {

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
			// an unchecked box submits nothing
			if (type.isPrimitive())
				return false;
			else
				return null;
		}
		string = string.trim();
		if (string.equalsIgnoreCase("true"))
			return true;
		else if (string.equalsIgnoreCase("false"))
			return false;
		else
			throw new ConversionException("Should be either 'true' or 'false'.");
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		// a wrapper Boolean left blank inherits its value, and keeps a text field for that
		if (BeanUtils.getGetter(beanClass, property.getName()).getReturnType() == boolean.class)
			return new BooleanEditor(id, beanClass, property);
		else
			return new StringEditor(id, beanClass, property);
	}

}
