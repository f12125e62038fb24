package com.welremex.quickbuild.typeconverter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.MultiChoiceEditor;
import com.welremex.quickbuild.web.component.editor.StringEditor;

/**
 * Converter of collections of strings, in string form the elements one per line. 
 */
public class StringCollectionConverter implements TypeConverter {

	private final Method getter;
	
	public StringCollectionConverter(Method getter) {
		this.getter = getter;
	}
	
	@Override
	public String toString(Object value) {
		if (value != null)
			return StringUtils.join(((Collection<?>) value).iterator(), "\n");
		else
			return null;
	}

	/**
	 * A null string gives an empty collection.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object toObject(Class<?> type, String string) {
		Collection<String> collection = (Collection<String>) newCollection(type);
		if (string != null) {
			for (String line: StringUtils.split(string, "\r\n")) {
				if (StringUtils.isNotBlank(line))
					collection.add(line.trim());
			}
		}
		return collection;
	}

	/**
	 * Instantiate a collection of specified type: the type itself if it is a concrete class 
	 * with a public no-arg constructor, otherwise a standard implementation of the interface.
	 */
	static Collection<?> newCollection(Class<?> type) {
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			try {
				return (Collection<?>) type.newInstance();
			} catch (Exception e) {
				// for instance a list returned by Arrays.asList, fall back to the interfaces
			}
		} 
		if (SortedSet.class.isAssignableFrom(type))
			return new TreeSet<Object>();
		else if (Set.class.isAssignableFrom(type))
			return new LinkedHashSet<Object>();
		else if (Queue.class.isAssignableFrom(type))
			return new LinkedList<Object>();
		else
			return new ArrayList<Object>();
	}
	
	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		if (getter.getAnnotation(Choices.class) != null || getter.getAnnotation(ChoiceProvider.class) != null)
			return new MultiChoiceEditor(id, beanClass, property);
		else
			return new StringEditor(id, beanClass, property);
	}

}
