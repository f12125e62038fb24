/*
 * Copies field values between objects by reflection, and clones an object by building a fresh
 * instance of its runtime class and then copying its fields over.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.Field;

import org.apache.commons.lang.ArrayUtils;

public class BeanUtils extends com.welremex.quickbuild.util.BeanUtils {
	public static void copyFields(Object source, Object dest, String[] ignores) {
		if (source == null || dest == null)
			return;
		// A null ignores array excludes nothing; source must hold every field read from dest's
		// class, otherwise the IllegalArgumentException is rethrown unchecked.
		for (Field field : getFields(dest.getClass())) {
			if (!ArrayUtils.contains(ignores, field.getName())) {
				field.setAccessible(true);
				try {
					field.set(dest, field.get(source));
				} catch (IllegalArgumentException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				} catch (IllegalAccessException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				} 
			}
		}
	}
	
	public static <T> T newInstance(T source, String[] ignores, Object...arguments)  {
		// Fields that the constructor sets are then overwritten by the copy, unless their names
		// are listed in ignores.
		T dest = ClassUtils.instantiateClass((Class<T>) source.getClass(), arguments);
		copyFields(source, dest, ignores);
		return dest;
	}
}
