package com.welremex.quickbuild.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class to fill, create or create an ordered map.
 *
 */
public class EasyMap {
	
	/**
	 * Fill objects as key/value pairs to the specified map. The arguments must 
	 * be of even size, with first argument used as key, second as value, and 
	 * third as key, etc.
	 * 
	 * @param map 
	 * 			the map to fill
	 * @param objects
	 * 			key/value pairs
	 * 
	 * @return 
	 * 			same map passed to this method
	 */
	public static <K, V> Map<K, V> fill(Map<K, V> map, Object...objects) {
		// An odd count is rejected before any put, so the map is left unchanged.
		if (objects.length%2 != 0)
			throw new IllegalArgumentException("Number of arguments should be even.");
		
		// Keys sit at even indexes, e.g. ("a", 1, "b", 2) gives {a=1, b=2}. A repeated key keeps
		// the last value. The casts are unchecked, so a wrong type only fails where the map is
		// read.
		for (int i=0; i<objects.length/2; i++) 
			map.put((K)objects[i*2], (V)objects[i*2+1]);
		return map;
	}
	
	/**
	 * Create a map from objects as key/value pairs. The arguments must be of 
	 * even size, with first argument used as key, second as value, and third 
	 * as key, etc.
	 * 
	 * @param objects
	 * 			key/value pairs
	 * @return 
	 * 			the created map 
	 */
	public static Map<Object, Object> create(Object...objects) {
		Map<Object, Object> map = new HashMap<Object, Object>();
		fill(map, objects);
		return map;
	}

	/**
	 * Create a map from strings as key/value pairs. The arguments must be of 
	 * even size, with first argument used as key, second as value, and third as key, etc.
	 * 
	 * @param strings
	 * 			key/value pairs
	 * @return 
	 * 			the created map 
	 */
	public static Map<String, String> create(String...strings) {
		Map<String, String> map = new HashMap<String, String>();
		// The cast passes the strings as the varargs array itself.
		fill(map, (Object[])strings);
		return map;
	}

	/**
	 * Create an ordered map from objects as key/value pairs. The arguments 
	 * must be of even size, with first argument used as key, second as value, 
	 * and third as key, etc.
	 * 
	 * @param objects
	 * 			key/value pairs
	 * @return 
	 * 			the created map 
	 */
	public static Map<Object, Object> createOrdered(Object...objects) {
		// LinkedHashMap keeps keys in argument order. A repeated key stays at its first position.
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		fill(map, objects);
		return map;
	}
	
	/**
	 * Create an ordered map from strings as key/value pairs. The arguments 
	 * must be of even size, with first argument used as key, second as value, 
	 * and third as key, etc.
	 * 
	 * @param strings
	 * 			key/value pairs
	 * @return 
	 * 			the created map 
	 */
	public static Map<String, String> createOrdered(String...strings) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		fill(map, (Object[])strings);
		return map;
	}
}
