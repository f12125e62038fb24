package com.welremex.quickbuild.util;

import java.util.Set;

/**
 * Something identified by an id that depends on other ids.
 */
public interface Dependency {
	
	String getId();
	
	/**
	 * Get ids of all dependencies. The returned set is only for calculation and
	 * should not be modified by caller of this method.
	 * 
	 * @return
	 * 			ids of all dependencies
	 */
	Set<String> getDependencyIds();
}
