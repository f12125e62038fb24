/*
 * Plugin point naming a NodeLauncher class, reported as its TypeProvider type class, plus optional
 * launch data.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.grid.cloud.NodeLauncher;

import javax.annotation.Nullable;

public abstract class NodeCloud implements TypeProvider {
	
	/**
	 * Shared constant; any code that checks for this prefix must match it exactly.
	 */
	public static final String USERDATA_PREFIX = "<$CloudNodeUserData$>";

	public abstract Class<? extends NodeLauncher> getNodeLauncherClass();
	
	public final Class<? extends TypeInstance> getTypeClass() {
		return getNodeLauncherClass();
	}
	
	/**
	 * May return null, so callers must handle no launch data.
	 */
	@Nullable
	public abstract String getNodeLaunchData();
}
