package com.welremex.quickbuild.pluginsupport;

import com.welremex.quickbuild.Quickbuild;

import java.util.List;

/**
 * Holds all plugins and gives access to the extensions they contribute.
 */
public interface PluginManager {
	
	PluginManager instance = Quickbuild.getInstance(PluginManager.class);

	/**
	 * Start all plugins in dependency order.
	 */
	void start();
	
	/**
	 * Stop all plugins in reverse dependency order.
	 */
	void stop();
	
	/**
	 * Get all plugins, sorted so that a plugin comes after the plugins it depends on.
	 */
	List<Plugin> getPlugins();
	
	/**
	 * Get plugin of specified id. 
	 * 
	 * @return
	 * 			plugin of specified id, or <tt>null</tt> if not found
	 */
	Plugin getPlugin(String pluginId);
	
	/**
	 * Get plugin of specified class.
	 * 
	 * @return
	 * 			plugin of specified class, or <tt>null</tt> if not found
	 */
	<T extends Plugin> T getPlugin(Class<T> pluginClass);
	
	/**
	 * Get plugin whose class path holds specified class.
	 * 
	 * @return
	 * 			declaring plugin, or <tt>null</tt> if the class is not declared by any plugin
	 */
	Plugin getDeclaringPlugin(Class<?> clazz);
	
	/**
	 * Get extensions of specified type contributed by enabled plugins.
	 */
	<T> List<T> getExtensions(Class<T> extensionClass);
	
	/**
	 * Get extensions of specified type.
	 * 
	 * @param enabledOnly
	 * 			whether to only get extensions of enabled plugins
	 */
	<T> List<T> getExtensions(Class<T> extensionClass, boolean enabledOnly);
	
	/**
	 * Get extensions of specified type which do not rely on plugin setting. These 
	 * extensions are gathered from all plugins, enabled or not. 
	 */
	<T> List<T> getSettingIndependentExtensions(Class<T> extensionClass);
	
}
