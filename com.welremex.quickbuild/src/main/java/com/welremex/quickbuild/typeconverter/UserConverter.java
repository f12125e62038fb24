/*
 * Converts a user to its name and back, looking up the trimmed name through UserManager; editing
 * uses UserChoiceEditor.
 */
package com.welremex.quickbuild.typeconverter;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.UserChoiceEditor;

/**
 * Converter of user properties, in string form the user name.
 */
public class UserConverter implements TypeConverter {

	@Override
	public String toString(Object value) {
		if (value != null)
			return ((User) value).getName();
		else
			return null;
	}

	@Override
	public Object toObject(Class<?> type, String string) {
		// Null or blank input means no user rather than an error. Otherwise, a name with no match,
		// such as " nobody ", fails with "Unable to find user 'nobody'."
		if (StringUtils.isBlank(string))
			return null;
		User user = UserManager.instance.get(string.trim());
		if (user == null)
			throw new ConversionException("Unable to find user '" + string.trim() + "'.");
		return user;
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		return new UserChoiceEditor(id, beanClass, property);
	}

}
