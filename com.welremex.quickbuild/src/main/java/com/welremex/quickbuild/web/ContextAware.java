/*
 * Lets a component expose the Build it works with through getContext.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.model.Build;

public interface ContextAware {

	Build getContext();
	
}
