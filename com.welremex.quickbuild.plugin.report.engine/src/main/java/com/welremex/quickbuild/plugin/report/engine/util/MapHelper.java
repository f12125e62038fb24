/*
 * Converts between plain objects and maps keyed by field name using reflection, and reads typed
 * values out of such maps with fallbacks. beanToMap copies every field that BeanUtils.getFields
 * returns into a new HashMap. mapToBean goes the other way, converting each non-null value through
 * the DataType for the field's declared type before setting it. Reflection errors are rethrown as
 * unchecked exceptions.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MapHelper {
	
	private MapHelper() {
		
	}
	
	
	public static Map<String, Object> beanToMap(Object obj) {
		// A null bean yields the immutable empty map, so callers must not add entries to the
		// result.
		if (obj==null) return Collections.emptyMap();
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		List<Field> fields = BeanUtils.getFields(obj.getClass());
		for (Field each:fields) {
			String name = each.getName();
			// Lets private fields be read as well.
			each.setAccessible(true);
			try {
				map.put(name, each.get(obj));
			} catch (IllegalArgumentException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} catch (IllegalAccessException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		
		return map;
	}
	
	public static void mapToBean(Map<String, Object> map, Object obj) {
		Preconditions.checkNotNull(obj, "Bean object should be null");
		List<Field> fields = BeanUtils.getFields(obj.getClass());
		for (Field each:fields) {
			String name = each.getName();
			Object value = map.get(name);
			// Absent keys and null values leave the field's current value untouched.
			if (value!=null) {
				DataType dataType = DataTypes.getDataType(each.getType());
				// Field.set rejects a value whose type doesn't match the field, so the value is
				// first converted to the field's type.
				value = dataType.typeCast(value);
				each.setAccessible(true);
				try {
					each.set(obj, value);
				} catch (IllegalArgumentException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				} catch (IllegalAccessException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
		}
	}
	
	
	/**
	 * Get integer value from the map.
	 */
	public static int getInt(Map<String, Object> map, String key, Integer defaultValue) {
		// defaultValue must be non-null, and a stored value must be an Integer, since the cast in
		// getObject is only checked when the result is unboxed.
		return getObject(map, key, defaultValue.intValue());
	}
	
	public static int getInt(Map<String, Object> map, String key) {
		return getInt(map, key, new Integer(0));
	}
	
	/**
	 * Get double value from the map.
	 */
	public static double getDouble(Map<String, Object> map, String key, Double defaultValue) {
		return getObject(map, key, defaultValue);
	}
	
	public static double getDouble(Map<String, Object> map, String key) {
		return getDouble(map, key, new Double(0));
	}
	
	/**
	 * Get long value from the map.
	 */
	public static long getLong(Map<String, Object> map, String key, Long defaultValue) {
		return getObject(map, key, defaultValue);
	}
	
	public static long getLong(Map<String, Object> map, String key) {
		return getLong(map, key, new Long(0));
	}
	
	/**
	 * Get the object from the map, or the default value if the map is null
	 * or holds no value for the key.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObject(Map<String, Object> map, String key, T defaultValue) {
		if (map==null) return defaultValue;
		// This cast is unchecked, so a value of the wrong type is only caught when the caller uses
		// it.
		T value = (T) map.get(key);
		if (value==null) return defaultValue;
		return value;
	}
}
