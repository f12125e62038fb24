/*
 * Converts a Configuration to its path name and back through ConfigurationManager lookup, and
 * edits it with a path editor.
 */
package com.welremex.quickbuild.typeconverter;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.component.editor.ConfigurationPathEditor;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

/**
 * Converter of configuration properties, in string form the configuration path.
 */
public class ConfigurationConverter implements TypeConverter {

	@Override
	public String toString(Object value) {
		if (value != null)
			return ((Configuration) value).getPathName();
		else
			return null;
	}

	@Override
	public Object toObject(Class<?> type, String string) {
		// A null or blank string means no configuration, not an error.
		if (StringUtils.isBlank(string))
			return null;
		// The path is trimmed first, so " root/a " looks up "root/a". A path that finds nothing
		// raises ConversionException, which is shown as the property's error.
		Configuration configuration = ConfigurationManager.instance.get(string.trim());
		if (configuration == null)
			throw new ConversionException("Unable to find configuration '" + string.trim() + "'.");
		return configuration;
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		return new ConfigurationPathEditor(id, beanClass, property);
	}

}
