/*
 * Plugin point naming a VersionManager class, which is also reported as its TypeProvider type
 * class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.setting.configuration.version.VersionManager;

public abstract class VersionManagerProvider implements TypeProvider {
	
	public abstract Class<? extends VersionManager> getVersionManagerClass();

	/**
	 * Final, so subclasses cannot make this differ from getVersionManagerClass.
	 */
	public final Class<? extends TypeInstance> getTypeClass() {
		return getVersionManagerClass();
	}

}
