/*
 * Passes string property values through unchanged in both directions and chooses the editor
 * component from annotations on the getter given to the constructor.
 */
package com.welremex.quickbuild.typeconverter;

import java.lang.reflect.Method;

import org.apache.wicket.Component;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.ConfigurationPaths;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Time;
import com.welremex.quickbuild.web.component.editor.ChoiceEditor;
import com.welremex.quickbuild.web.component.editor.ConfigurationPathEditor;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.MultiConfigurationPathEditor;
import com.welremex.quickbuild.web.component.editor.PasswordEditor;
import com.welremex.quickbuild.web.component.editor.StringEditor;
import com.welremex.quickbuild.web.component.editor.TimeEditor;

/**
 * Converter of string properties. The editor is chosen by the annotations of the getter.
 */
public class StringConverter implements TypeConverter {

	/**
	 * Only createEditor reads this field; conversion ignores it.
	 */
	private final Method getter;
	
	public StringConverter(Method getter) {
		this.getter = getter;
	}
	
	@Override
	public String toString(Object value) {
		// Null stays null, and toObject returns the text as typed without trimming, so blank and
		// whitespace-only input is kept.
		return (String) value;
	}

	@Override
	public Object toObject(Class<?> type, String string) {
		return string;
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		// The checks run in order and the first match wins, so a getter with both Password and
		// Choices gets a PasswordEditor. Choices or ChoiceProvider lead to a ChoiceEditor only
		// when Scriptable is absent; with Scriptable the property falls through to the plain
		// StringEditor.
		if (getter.getAnnotation(ConfigurationPath.class) != null)
			return new ConfigurationPathEditor(id, beanClass, property);
		else if (getter.getAnnotation(ConfigurationPaths.class) != null)
			return new MultiConfigurationPathEditor(id, beanClass, property);
		else if (getter.getAnnotation(Password.class) != null)
			return new PasswordEditor(id, beanClass, property);
		else if (getter.getAnnotation(Time.class) != null)
			return new TimeEditor(id, beanClass, property);
		else if ((getter.getAnnotation(Choices.class) != null || getter.getAnnotation(ChoiceProvider.class) != null) 
				&& getter.getAnnotation(Scriptable.class) == null)
			return new ChoiceEditor(id, beanClass, property);
		else
			return new StringEditor(id, beanClass, property);
	}

}
