package com.welremex.quickbuild.validation;

import java.util.Set;

/**
 * Implemented by beans wanting to validate themselves beyond the bean validation constraints 
 * of their properties, for instance to check relations between properties.
 */
public interface Validatable {
	
	/**
	 * Validate this bean. 
	 * 
	 * @param properties
	 * 			names of the properties having passed their own validation; checks involving 
	 * 			other properties should be skipped 
	 * @param errorContext
	 * 			context to report validation errors into
	 */
	void validate(Set<String> properties, ErrorContext errorContext);
	
}
