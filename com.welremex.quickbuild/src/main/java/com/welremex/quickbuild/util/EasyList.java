package com.welremex.quickbuild.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to create a mutable list from the passed elements.
 */
public class EasyList {

	/**
	 * Create a list holding specified elements in argument order. The list is 
	 * a new ArrayList, so callers may add or remove elements later.
	 * 
	 * @param elements
	 * 			elements to put into the list
	 * @return
	 * 			the created list
	 */
	public static <T> List<T> create(T...elements) {
		List<T> list = new ArrayList<T>(elements.length);
		Collections.addAll(list, elements);
		return list;
	}
}
