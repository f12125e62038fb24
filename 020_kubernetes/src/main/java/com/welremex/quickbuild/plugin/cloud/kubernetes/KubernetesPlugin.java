package com.welremex.quickbuild.plugin.cloud.kubernetes;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

/**
 * Contributes the Kubernetes node cloud, which launches build agents as pods.
 */
public class KubernetesPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {new KubernetesNodeCloud()};
	}

}
