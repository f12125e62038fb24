package com.welremex.quickbuild.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to create a mutable set from the passed elements.
 */
public class EasySet {

	/**
	 * Create a set holding specified elements. The set is a new HashSet, so 
	 * callers may add or remove elements later. Repeated elements are kept once.
	 * 
	 * @param elements
	 * 			elements to put into the set
	 * @return
	 * 			the created set
	 */
	public static <T> Set<T> create(T...elements) {
		Set<T> set = new HashSet<T>();
		Collections.addAll(set, elements);
		return set;
	}
}
