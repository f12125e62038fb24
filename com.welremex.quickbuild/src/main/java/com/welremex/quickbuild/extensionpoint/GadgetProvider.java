/*
 * Plugin point naming a Gadget class, which is also reported as its TypeProvider type class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;

public abstract class GadgetProvider implements TypeProvider {
	
	/**
	 * Final, so the type class always equals getGadgetClass.
	 */
	public final Class<? extends TypeInstance> getTypeClass() {
		return getGadgetClass();
	}

	public abstract Class<? extends Gadget> getGadgetClass();
}
