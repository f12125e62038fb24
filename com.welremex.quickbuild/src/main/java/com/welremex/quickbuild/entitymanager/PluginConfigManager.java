/*
 * Finds the PluginConfig stored for a plugin name, beside the generic EntityManager operations,
 * with DefaultPluginConfigManager as the default Guice binding.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultPluginConfigManager;
import com.welremex.quickbuild.model.PluginConfig;

@ImplementedBy(DefaultPluginConfigManager.class)
public interface PluginConfigManager extends EntityManager<PluginConfig> {

	PluginConfigManager instance = Quickbuild.getInstance(PluginConfigManager.class);
	
	PluginConfig get(String pluginName);
}
