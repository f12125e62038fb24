/*
 * Extension that names the TypeInstance subclass it contributes; TypeInstance.getPlugin matches on
 * this class.
 */
package com.welremex.quickbuild.extensionpoint.support;

public interface TypeProvider {
	
	Class<? extends TypeInstance> getTypeClass();
	
}
