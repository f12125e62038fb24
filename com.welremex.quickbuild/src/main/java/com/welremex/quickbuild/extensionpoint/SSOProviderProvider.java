/*
 * Plugin point naming an SSOProvider class, which doubles as its TypeProvider type class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.security.SSOProvider;

public abstract class SSOProviderProvider implements TypeProvider {
	
	public abstract Class<? extends SSOProvider> getProviderClass();

	/**
	 * Not final, so a subclass may return something other than getProviderClass.
	 */
	public Class<? extends TypeInstance> getTypeClass() {
		return getProviderClass();
	}
	
}
