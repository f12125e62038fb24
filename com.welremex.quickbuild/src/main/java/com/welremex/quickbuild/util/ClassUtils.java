package com.welremex.quickbuild.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.sf.cglib.proxy.Factory;

import org.hibernate.proxy.HibernateProxy;

public class ClassUtils {

	/**
	 * Finds concrete classes assignable to <tt>baseClass</tt> in the package of <tt>locator</tt> 
	 * and its sub packages. Only the class path entry (jar file or class directory) the 
	 * locator class was loaded from is scanned, and classes are loaded through the locator's 
	 * class loader. Interfaces, abstract classes, anonymous and local classes are skipped.
	 * 
	 * @return
	 * 			a modifiable collection of found classes, in class path order
	 */
	public static Collection<Class<?>> findImplementations(Class<?> baseClass, Class<?> locator) {
		Collection<Class<?>> implementations = new ArrayList<Class<?>>();
		
		locator = unproxy(locator);
		File classpath = getClassFile(locator);
		if (classpath == null)
			return implementations;
		
		String packagePath = "";
		if (locator.getPackage() != null)
			packagePath = locator.getPackage().getName().replace('.', '/') + "/";
		
		List<String> classNames = new ArrayList<String>();
		if (classpath.isDirectory()) {
			collectClassNames(new File(classpath, packagePath), packagePath, classNames);
		} else {
			JarFile jarFile = null;
			try {
				jarFile = new JarFile(classpath);
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.startsWith(packagePath) && name.endsWith(".class"))
						classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
				}
			} catch (IOException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		ClassLoader classLoader = locator.getClassLoader();
		for (String className: classNames) {
			if (className.endsWith("package-info"))
				continue;
			Class<?> clazz;
			try {
				clazz = Class.forName(className, false, classLoader);
			} catch (Throwable e) {
				// classes whose dependencies are not available can not be implementations in use
				continue;
			}
			if (baseClass.isAssignableFrom(clazz) && !clazz.isInterface() 
					&& !Modifier.isAbstract(clazz.getModifiers()) 
					&& !clazz.isAnonymousClass() && !clazz.isLocalClass() && !clazz.isSynthetic()) {
				implementations.add(clazz);
			}
		}
		return implementations;
	}
	
	private static void collectClassNames(File dir, String path, List<String> classNames) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file: files) {
			if (file.isDirectory()) {
				collectClassNames(file, path + file.getName() + "/", classNames);
			} else if (file.getName().endsWith(".class")) {
				String name = path + file.getName();
				classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
			}
		}
	}
	
	/**
	 * Gets the class path entry the class was loaded from: a jar file, or the root directory 
	 * of the class files. Returns null for classes not loaded from a local file, such as JDK classes.
	 */
	public static File getClassFile(Class<?> clazz) {
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		URL location = null;
		if (codeSource != null) 
			location = codeSource.getLocation();
		if (location == null) {
			String resource = clazz.getName().replace('.', '/') + ".class";
			ClassLoader classLoader = clazz.getClassLoader();
			URL url = classLoader != null? classLoader.getResource(resource): ClassLoader.getSystemResource(resource);
			if (url == null)
				return null;
			String urlString = url.toString();
			try {
				if (urlString.startsWith("jar:")) {
					location = new URL(urlString.substring("jar:".length(), urlString.indexOf("!/")));
				} else {
					location = new URL(urlString.substring(0, urlString.length() - resource.length()));
				}
			} catch (IOException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		if (!"file".equals(location.getProtocol()))
			return null;
		try {
			return new File(location.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			try {
				return new File(URLDecoder.decode(location.getPath(), "UTF-8"));
			} catch (UnsupportedEncodingException e2) {
				throw ExceptionUtils.wrapAsUnchecked(e2);
			}
		}
	}
	
	/**
	 * Creates an instance through the no-argument constructor, which need not be public.
	 */
	public static <T> T instantiateClass(Class<T> clazz) {
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	/**
	 * Returns the class behind a Hibernate, cglib or Guice generated proxy (sub)class; other 
	 * classes are returned as is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> unproxy(Class<T> clazz) {
		Class<?> current = clazz;
		while (current.getSuperclass() != null && (HibernateProxy.class.isAssignableFrom(current) 
				|| Factory.class.isAssignableFrom(current) || current.getName().contains("$$EnhancerBy"))) {
			current = current.getSuperclass();
		}
		return (Class<T>) current;
	}
	
	/**
	 * Finds a public constructor taking a single parameter to which a value of 
	 * <tt>paramType</tt> can be passed, typically the class of the parent bean. 
	 * 
	 * @return
	 * 			the constructor, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?> paramType) {
		for (Constructor<?> constructor: clazz.getConstructors()) {
			Class<?>[] paramTypes = constructor.getParameterTypes();
			if (paramTypes.length == 1 && paramTypes[0].isAssignableFrom(paramType))
				return (Constructor<T>) constructor;
		}
		return null;
	}
	
	/**
	 * System types are primitives and classes of the Java platform (java.* and javax.*), 
	 * as opposed to bean classes whose properties can be edited or viewed one by one.
	 */
	public static boolean isSystemType(Class<?> clazz) {
		if (clazz.isPrimitive() || clazz.getClassLoader() == null)
			return true;
		String name = clazz.getName();
		return name.startsWith("java.") || name.startsWith("javax.");
	}
	
	/**
	 * Gets the element class of a collection type, for instance Bar for List&lt;Bar&gt; or for 
	 * a class extending ArrayList&lt;Bar&gt;. 
	 * 
	 * @return
	 * 			the element class, or null if the type is not a collection or its element 
	 * 			class is unknown
	 */
	public static Class<?> getCollectionElementType(Type type) {
		return getTypeArgument(type, Collection.class, 0);
	}
	
	/**
	 * @return
	 * 			key class of a map type, or null if the type is not a map or its key class is unknown
	 */
	public static Class<?> getMapKeyType(Type type) {
		return getTypeArgument(type, Map.class, 0);
	}
	
	/**
	 * @return
	 * 			value class of a map type, or null if the type is not a map or its value class is unknown
	 */
	public static Class<?> getMapValueType(Type type) {
		return getTypeArgument(type, Map.class, 1);
	}
	
	private static Class<?> getTypeArgument(Type type, Class<?> genericClass, int index) {
		if (type instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			Type rawType = parameterizedType.getRawType();
			if (!(rawType instanceof Class) || !genericClass.isAssignableFrom((Class<?>) rawType))
				return null;
			Type[] typeArguments = parameterizedType.getActualTypeArguments();
			if (rawType == genericClass || genericClass.getTypeParameters().length == typeArguments.length) {
				if (index < typeArguments.length) {
					Type argument = typeArguments[index];
					if (argument instanceof Class)
						return (Class<?>) argument;
					else if (argument instanceof ParameterizedType && ((ParameterizedType) argument).getRawType() instanceof Class)
						return (Class<?>) ((ParameterizedType) argument).getRawType();
				}
				return null;
			}
			return getTypeArgument(rawType, genericClass, index);
		} else if (type instanceof Class) {
			Class<?> clazz = (Class<?>) type;
			if (!genericClass.isAssignableFrom(clazz))
				return null;
			for (Type each: clazz.getGenericInterfaces()) {
				Class<?> found = getTypeArgument(each, genericClass, index);
				if (found != null)
					return found;
			}
			if (clazz.getGenericSuperclass() != null)
				return getTypeArgument(clazz.getGenericSuperclass(), genericClass, index);
		}
		return null;
	}
	
	/**
	 * Invokes a static method declared in the class or one of its super classes, without parameters
	 * or else with the class as its one parameter, and returns its result.
	 */
	public static Object invokeStaticMethod(Class<?> clazz, String methodName) {
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			try {
				Method method = current.getDeclaredMethod(methodName);
				if (Modifier.isStatic(method.getModifiers())) {
					method.setAccessible(true);
					return method.invoke(null);
				}
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
			try {
				Method method = current.getDeclaredMethod(methodName, Class.class);
				if (Modifier.isStatic(method.getModifiers())) {
					method.setAccessible(true);
					return method.invoke(null, clazz);
				}
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		throw new IllegalArgumentException("Static method '" + methodName + "' without parameters not found in class " 
				+ clazz.getName());
	}
	
	/**
	 * Gets the public method with given name and parameter types, declared or inherited.
	 * 
	 * @return
	 * 			the method, or null if there is none
	 */
	public static Method getMethodIfAvailable(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
		try {
			return clazz.getMethod(methodName, paramTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
	
	/**
	 * Signature of a method formed by its name and parameter types, for instance 
	 * "setName(java.lang.String)". Return type and declaring class are not part of it, so an 
	 * overriding method has the same signature as the method it overrides.
	 */
	public static String getMethodSignature(Method method) {
		StringBuilder builder = new StringBuilder(method.getName()).append("(");
		Class<?>[] paramTypes = method.getParameterTypes();
		for (int i=0; i<paramTypes.length; i++) {
			if (i != 0)
				builder.append(",");
			builder.append(paramTypes[i].getName());
		}
		return builder.append(")").toString();
	}
	
}
