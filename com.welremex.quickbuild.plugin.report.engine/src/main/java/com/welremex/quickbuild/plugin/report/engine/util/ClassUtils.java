/*
 * Finds and invokes a public constructor by matching the runtime classes of the arguments against
 * parameter types, optionally loading the class by name first. Both instantiate paths go through
 * getConstructor, and reflective failures come out as unchecked exceptions.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.Constructor;

public class ClassUtils extends com.welremex.quickbuild.util.ClassUtils {
	
	public static <T> T instantiateClass(Class<T> clazz, Object...args)
	{
		// Argument types come from runtime classes, so each argument must be non-null, and a
		// primitive parameter such as int is not matched by an Integer argument.
		Class<?>[] types = new Class<?>[args.length];
		for(int i=0; i<args.length; i++)
			types[i] = args[i].getClass();
		
		Constructor<T> constructor = getConstructor(clazz, types);
		if (constructor == null) {
			StringBuilder buf = new StringBuilder();
			if (types.length > 0) {
				for (Class<?> each: types)
					buf.append(each).append(", ");
			}
			throw new IllegalArgumentException("Unable to find constructor for " + clazz + " with type " + buf.toString());
		}
		
		try {
			return constructor.newInstance(args);
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?>[] types) {
		// With no arguments the public no-arg constructor is required; if it is absent, the call
		// throws instead of returning null.
		if (types.length == 0) 
			try {
				return clazz.getConstructor();
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} 
		// The first public constructor whose every parameter accepts the matching argument wins;
		// getConstructors has no guaranteed order, so with several matches the pick is
		// unspecified.
		for (Constructor<?> constructor: clazz.getConstructors()) {
			Class<?>[] paramTypes = constructor.getParameterTypes();
			if (paramTypes.length == types.length) {
				boolean found = true;
				for (int i=0; i<paramTypes.length; i++) {
					if (!paramTypes[i].isAssignableFrom(types[i])) {
						found = false;
						break;
					}
				}
				if (found)
					return (Constructor<T>) constructor;
			} 
		}
		return null;
	}
	
	public static <T> T instantiateClass(String className, Class<T> clazz,
								  Object...args) {
		Class<?> classInst;
		try {
			// The class is loaded through this class's own loader, and a class not assignable to
			// clazz is rejected before any constructor lookup.
			classInst = ClassUtils.class.getClassLoader().loadClass(className);
			if (!clazz.isAssignableFrom(classInst)) {
				throw new ReportException("Unable to instantiate class " + className);
			}
			return instantiateClass((Class<T>) classInst, args);
		} catch (ClassNotFoundException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} 
	}	
}
