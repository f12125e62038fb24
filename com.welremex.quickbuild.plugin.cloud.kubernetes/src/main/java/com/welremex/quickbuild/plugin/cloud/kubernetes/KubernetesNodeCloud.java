/*
 * Supplies a Kubernetes node cloud by naming its launcher class and reading node launch data from
 * a process environment variable.
 */
package com.welremex.quickbuild.plugin.cloud.kubernetes;

import com.welremex.quickbuild.extensionpoint.NodeCloud;
import com.welremex.quickbuild.grid.cloud.NodeLauncher;

public class KubernetesNodeCloud extends NodeCloud {

	public static final String LAUNCH_DATA_ENV = "QuickBuildK8SLaunchData";
	
	@Override
	public Class<? extends NodeLauncher> getNodeLauncherClass() {
		return KubernetesNodeLauncher.class;
	}

	@Override
	public String getNodeLaunchData() {
		// Returns null when the variable is not set.
		return System.getenv(LAUNCH_DATA_ENV);
	}

}
