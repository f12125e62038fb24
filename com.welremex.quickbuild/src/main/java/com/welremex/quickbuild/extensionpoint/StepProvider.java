/*
 * Plugin point naming a Step class, which is also reported as its TypeProvider type class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.stepsupport.Step;

public abstract class StepProvider implements TypeProvider {

	public abstract Class<? extends Step> getStepClass();
	
	/**
	 * Final, so the type class always equals getStepClass.
	 */
	public final Class<? extends TypeInstance> getTypeClass() {
		return getStepClass();
	}

}
