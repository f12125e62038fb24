package com.welremex.quickbuild.util;

import java.beans.Introspector;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.hibernate.proxy.HibernateProxy;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.validation.ValidationException;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

/**
 * Reflection helpers for bean properties (getters, setters and fields), bean validation, deep
 * copies, and reading/writing beans as XML files.
 */
public class BeanUtils {

	/**
	 * Whether the method is a public instance getter: "getXxx" returning a value, or "isXxx"
	 * returning boolean, with no parameters. getClass is not a getter.
	 */
	public static boolean isGetter(Method method) {
		if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()) 
				|| method.getParameterTypes().length != 0 || method.isBridge()) {
			return false;
		}
		String name = method.getName();
		Class<?> returnType = method.getReturnType();
		if (name.startsWith("get") && name.length() > 3) 
			return returnType != void.class && !name.equals("getClass");
		else if (name.startsWith("is") && name.length() > 2)
			return returnType == boolean.class || returnType == Boolean.class;
		else
			return false;
	}
	
	/**
	 * Property name of a getter or setter, for instance "buildNumber" for getBuildNumber, 
	 * "enabled" for isEnabled, and "URLPattern" for getURLPattern.
	 */
	public static String getPropertyName(Method method) {
		String name = method.getName();
		if (name.startsWith("get") || name.startsWith("set"))
			name = name.substring(3);
		else if (name.startsWith("is"))
			name = name.substring(2);
		return Introspector.decapitalize(name);
	}
	
	/**
	 * All getters of the class, including inherited ones. Properties of super classes come
	 * first; a getter overridden in a sub class keeps the place of the overridden one. The 
	 * returned list is a new list the caller may change.
	 */
	public static List<Method> getGetters(Class<?> beanClass) {
		Map<String, Method> getters = new LinkedHashMap<>();
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> current = beanClass; current != null && current != Object.class; current = current.getSuperclass())
			hierarchy.add(0, current);
		for (Class<?> current: hierarchy) {
			for (Method method: current.getDeclaredMethods()) {
				Method existing = getters.get(getPropertyName(method));
				if (isGetter(method) && (existing == null || !hasSetter(existing) || hasSetter(method)))
					getters.put(getPropertyName(method), method);
			}
		}
		// getters only declared in interfaces (for instance of an abstract class or interface)
		for (Method method: beanClass.getMethods()) {
			if (isGetter(method) && !getters.containsKey(getPropertyName(method)))
				getters.put(getPropertyName(method), method);
		}
		return new ArrayList<>(getters.values());
	}
	
	/**
	 * Getter of the named property of the class.
	 * 
	 * @throws QuickbuildException
	 * 			if the class has no such getter
	 */
	public static Method getGetter(Class<?> beanClass, String propertyName) {
		String suffix = StringUtils.capitalize(propertyName);
		Method found = null;
		for (Method method: beanClass.getMethods()) {
			if (isGetter(method) && (method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix))
					&& (found == null || !hasSetter(found) && hasSetter(method)))
				found = method;
		}
		if (found != null)
			return found;
		throw new QuickbuildException("Unable to find getter of property '" + propertyName 
				+ "' in class '" + beanClass.getName() + "'.");
	}
	
	private static Method findSetter(Method getter) {
		String setterName = "set" + StringUtils.capitalize(getPropertyName(getter));
		Class<?> propertyType = getter.getReturnType();
		Method assignable = null;
		for (Method method: getter.getDeclaringClass().getMethods()) {
			if (method.getName().equals(setterName) && !Modifier.isStatic(method.getModifiers()) 
					&& method.getParameterTypes().length == 1) {
				Class<?> paramType = method.getParameterTypes()[0];
				if (paramType == propertyType)
					return method;
				else if (assignable == null && paramType.isAssignableFrom(propertyType))
					assignable = method;
			}
		}
		return assignable;
	}
	
	/**
	 * Setter of the property of the getter: public "setXxx" taking the type the getter returns.
	 * 
	 * @throws QuickbuildException
	 * 			if there is no such setter
	 */
	public static Method getSetter(Method getter) {
		Method setter = findSetter(getter);
		if (setter != null)
			return setter;
		else
			throw new QuickbuildException("Unable to find setter of property '" + getPropertyName(getter) 
					+ "' in class '" + getter.getDeclaringClass().getName() + "'.");
	}
	
	public static boolean hasSetter(Method getter) {
		return findSetter(getter) != null;
	}
	
	/**
	 * All instance fields of the class and its super classes, super class fields first. Static
	 * fields are left out.
	 */
	public static List<Field> getFields(Class<?> beanClass) {
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> current = beanClass; current != null && current != Object.class; current = current.getSuperclass())
			hierarchy.add(0, current);
		List<Field> fields = new ArrayList<>();
		for (Class<?> current: hierarchy) {
			for (Field field: current.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
					fields.add(field);
			}
		}
		return fields;
	}
	
	/**
	 * Finds the field of the given name declared in the class or one of its superclasses.
	 * 
	 * @return
	 * 			the field, or null if there is none
	 */
	public static Field getField(Class<?> beanClass, String fieldName) {
		for (Class<?> current = beanClass; current != null; current = current.getSuperclass()) {
			for (Field field: current.getDeclaredFields()) {
				if (field.getName().equals(fieldName))
					return field;
			}
		}
		return null;
	}
	
	/**
	 * Checks the bean against its bean validation constraints.
	 * 
	 * @throws ValidationException
	 * 			with the first violation found
	 */
	public static void validate(Object bean) {
		if (bean == null)
			return;
		Set<ConstraintViolation<Object>> violations = EditorHelper.getValidator().validate(bean);
		if (!violations.isEmpty()) {
			ConstraintViolation<Object> violation = violations.iterator().next();
			String propertyPath = violation.getPropertyPath().toString();
			if (StringUtils.isNotBlank(propertyPath))
				throw new ValidationException(violation.getMessage(), "class", bean.getClass().getName(), "property", propertyPath);
			else
				throw new ValidationException(violation.getMessage(), "class", bean.getClass().getName());
		}
	}
	
	/**
	 * Deep copy of the bean, made by writing it with {@link VersionedDocument#xstream} and 
	 * reading it back. Entities referred to by an entity bean are kept as references by id, and 
	 * its one-to-many sides are not copied.
	 */
	public static Object clone(Object bean) {
		if (bean == null)
			return null;
		if (bean instanceof HibernateProxy)
			bean = ((HibernateProxy) bean).getHibernateLazyInitializer().getImplementation();
		return VersionedDocument.xstream.fromXML(VersionedDocument.xstream.toXML(bean));
	}
	
	/**
	 * Writes the bean as versioned XML (UTF-8) to the file.
	 */
	public static void writeFile(Object bean, File file) {
		FileUtils.writeFile(file, VersionedDocument.fromBean(bean));
	}
	
	/**
	 * Reads a bean written by {@link #writeFile(Object, File)}, migrating it to the current
	 * version of its class.
	 * 
	 * @param listener
	 * 			told with the bean if it had to be migrated; may be null
	 */
	public static Object readFile(File file, MigrationListener listener) {
		return FileUtils.readFileAsDom(file).toBean(listener);
	}
	
	/**
	 * Like {@link #readFile(File, MigrationListener)}, reading the bean as the given class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readFile(File file, MigrationListener listener, Class<T> beanClass) {
		return (T) FileUtils.readFileAsDom(file).toBean(listener, beanClass);
	}
	
}
