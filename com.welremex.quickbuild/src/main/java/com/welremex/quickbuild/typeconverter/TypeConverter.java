package com.welremex.quickbuild.typeconverter;

import org.apache.wicket.Component;

import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

/**
 * Converts values of a property type to and from their string form, which is what the bean 
 * editor edits, the bean viewer shows and the script engine interpolates. 
 */
public interface TypeConverter {
	
	/**
	 * @return
	 * 			string form of specified value, or null if value is null
	 */
	String toString(Object value);
	
	/**
	 * Convert specified string to an object of specified type. 
	 * 
	 * @param type
	 * 			declared type of the property, or runtime class of its value 
	 * @param string
	 * 			string to convert, may be null
	 * @throws ConversionException
	 * 			if the string does not denote a value of the type
	 */
	Object toObject(Class<?> type, String string);
	
	/**
	 * Create the editor editing the string form of specified property.
	 */
	Component createEditor(String id, Class<?> beanClass, EditableProperty property);
	
}
