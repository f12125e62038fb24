/*
 * Abstract base for the ways a configuration obtains its next build version. The
 * ImplementationProvider annotation names getImplementations, which gathers the concrete classes
 * contributed by plugin extensions. Subclasses supply getNext.
 */
package com.welremex.quickbuild.setting.configuration.version;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.extensionpoint.VersionManagerProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.ArrayList;
import java.util.List;

@ImplementationProvider(method="getImplementations")
public abstract class VersionManager extends TypeInstance {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Yields the version for the next build; the implementations shown may instead throw, or
	 * return null outside the backend.
	 */
	public abstract String getNext();

	@SuppressWarnings("unused")
	private static List<Class<? extends VersionManager>> getImplementations() {
		List<Class<? extends VersionManager>> implementations = new ArrayList<>();
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
		for (VersionManagerProvider provider: pluginManager.getExtensions(VersionManagerProvider.class)) {
			Class<? extends VersionManager> versionManagerClass = provider.getVersionManagerClass();
			// Providers that return null contribute nothing; the rest are kept in the order the
			// plugin manager returns them.
			if (versionManagerClass != null)
				implementations.add(versionManagerClass);
		}
		
		return implementations;
	}
}
