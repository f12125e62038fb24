package com.welremex.quickbuild.plugin.cloud.kubernetes;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

/**
 * Contributes the Kubernetes node cloud, which launches build agents as pods.
 */
public class KubernetesPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {};
	}

	/**
	 * Setting independent, as a starting agent reads its launch data through it.
	 */
	@Override
	public Object[] getSettingIndependentExtensions() {
		return new Object[] {new KubernetesNodeCloud()};
	}

}
