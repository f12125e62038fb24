/*
 * Chooses a converter for a getter from its return type, using the first matching branch.
 * Stateless converters are shared fields, while the String, Date and string-collection converters
 * are created per call because they need the getter. A null result means the property has no
 * converter.
 */
package com.welremex.quickbuild.typeconverter;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Date;

import com.google.inject.Singleton;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.User;

/**
 * Properties of strings, primitives and their wrappers, enums, dates, users, configurations and 
 * collections of strings, users or groups are converted. Other properties are beans (or 
 * collections of beans) and get no converter.
 */
@Singleton
public class DefaultTypeConverterRegistry implements TypeConverterRegistry {

	private final TypeConverter booleanConverter = new BooleanConverter();
	
	private final TypeConverter numberConverter = new NumberConverter();
	
	private final TypeConverter enumConverter = new EnumConverter();
	
	private final TypeConverter userConverter = new UserConverter();
	
	private final TypeConverter configurationConverter = new ConfigurationConverter();
	
	private final TypeConverter userCollectionConverter = new EntityCollectionConverter(User.class);
	
	private final TypeConverter groupCollectionConverter = new EntityCollectionConverter(Group.class);
	
	@Override
	public TypeConverter getTypeConverter(Method getter) {
		Class<?> type = getter.getReturnType();
		// Exact type checks come first. Date, User and Configuration use isAssignableFrom, so
		// their subclasses also match.
		if (type == String.class)
			return new StringConverter(getter);
		else if (type == boolean.class || type == Boolean.class)
			return booleanConverter;
		else if (NumberConverter.isNumberType(type))
			return numberConverter;
		else if (type.isEnum())
			return enumConverter;
		else if (Date.class.isAssignableFrom(type))
			return new DateConverter(getter);
		else if (User.class.isAssignableFrom(type))
			return userConverter;
		else if (Configuration.class.isAssignableFrom(type))
			return configurationConverter;
		else if (Collection.class.isAssignableFrom(type)) {
			// The element type comes from the generic return type. A raw collection gives null and
			// therefore no converter.
			Class<?> elementType = getElementType(getter.getGenericReturnType());
			if (elementType == String.class)
				return new StringCollectionConverter(getter);
			else if (elementType == User.class)
				return userCollectionConverter;
			else if (elementType == Group.class)
				return groupCollectionConverter;
		}
		// Also reached for collections whose element type is not String, User or Group.
		return null;
	}
	
	/**
	 * List<String> gives String, and List<? extends User> gives User through the upper bound. A
	 * type-variable argument or a nested generic such as List<List<String>> is not a Class, so it
	 * gives null. An unbounded wildcard gives Object, which matches no branch.
	 */
	private static Class<?> getElementType(Type collectionType) {
		if (collectionType instanceof ParameterizedType) {
			Type[] arguments = ((ParameterizedType) collectionType).getActualTypeArguments();
			if (arguments.length == 1) {
				Type argument = arguments[0];
				if (argument instanceof WildcardType)
					argument = ((WildcardType) argument).getUpperBounds()[0];
				if (argument instanceof Class)
					return (Class<?>) argument;
			}
		}
		return null;
	}

}
