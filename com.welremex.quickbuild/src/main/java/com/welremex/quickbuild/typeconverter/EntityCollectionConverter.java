/*
 * Converts collections of users or groups to their names joined by newlines and back, looking up
 * each parsed name through UserManager or GroupManager according to the element type given to the
 * constructor. The result collection comes from StringCollectionConverter.newCollection, so its
 * class follows the requested property type.
 */
package com.welremex.quickbuild.typeconverter;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;

import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.StringEditor;

/**
 * Converter of collections of users or groups, in string form their names one per line. As 
 * names can not contain commas, comma separated names are accepted too.
 */
public class EntityCollectionConverter implements TypeConverter {

	private final Class<?> elementType;
	
	/**
	 * @param elementType
	 * 			{@link User} or {@link Group}
	 */
	public EntityCollectionConverter(Class<?> elementType) {
		this.elementType = elementType;
	}
	
	@Override
	public String toString(Object value) {
		if (value == null)
			return null;
		StringBuilder builder = new StringBuilder();
		for (Object element: (Collection<?>) value) {
			// The separator goes before every element but the first, so two users admin and
			// builder give "admin\nbuilder" with no trailing newline, and an empty collection
			// gives "".
			if (builder.length() != 0)
				builder.append("\n");
			if (element instanceof User)
				builder.append(((User) element).getName());
			else
				builder.append(((Group) element).getName());
		}
		return builder.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object toObject(Class<?> type, String string) {
		Collection<Object> collection = (Collection<Object>) StringCollectionConverter.newCollection(type);
		if (string != null) {
			// Comma, CR and LF each act as a separator and empty tokens are dropped, so "admin,
			// builder\r\nadmin" yields "admin", " builder" and "admin" before trimming.
			for (String name: StringUtils.split(string, ",\r\n")) {
				name = name.trim();
				if (name.length() == 0)
					continue;
				Object element;
				if (elementType == User.class)
					element = UserManager.instance.get(name);
				else
					element = GroupManager.instance.get(name);
				if (element == null) {
					throw new ConversionException("Unable to find " + (elementType == User.class? "user": "group") 
							+ " '" + name + "'.");
				}
				// Repeats are skipped, so the example above gives [admin, builder] even for a list
				// type, in first-seen order.
				if (!collection.contains(element))
					collection.add(element);
			}
		}
		return collection;
	}

	@Override
	public Component createEditor(String id, Class<?> beanClass, EditableProperty property) {
		return new StringEditor(id, beanClass, property);
	}

}
