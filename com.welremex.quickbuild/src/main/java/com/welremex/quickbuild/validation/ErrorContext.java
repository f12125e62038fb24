package com.welremex.quickbuild.validation;

import java.util.List;

/**
 * Receives validation errors of a bean and of its properties.
 */
public interface ErrorContext {
	
	/**
	 * Set error of the bean as a whole.
	 */
	void setError(String error);
	
	/**
	 * Set error of specified property. A null error clears the error of the property.
	 */
	void setError(String propertyName, String error);
	
	/**
	 * @return
	 * 			error of specified property, or null if the property has no error 
	 */
	String getError(String propertyName);
	
	/**
	 * @return
	 * 			error contexts of the elements of specified collection property, in element 
	 * 			order, or null if the property is not a collection property 
	 */
	List<ErrorContext> getErrorContexts(String propertyName);
	
	/**
	 * @return
	 * 			whether the bean or any of its properties (recursively) has an error
	 */
	boolean hasError();
	
}
