/*
 * Plugin point naming a Repository class, which is also reported as its TypeProvider type class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.repositorysupport.Repository;

public abstract class RepositoryProvider implements TypeProvider {

	public abstract Class<? extends Repository<?>> getRepositoryClass();
	
	/**
	 * Final, so subclasses cannot report a type class other than getRepositoryClass.
	 */
	public final Class<? extends TypeInstance> getTypeClass() {
		return getRepositoryClass();
	}
}
