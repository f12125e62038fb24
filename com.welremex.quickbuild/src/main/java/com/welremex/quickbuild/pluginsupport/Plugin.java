package com.welremex.quickbuild.pluginsupport;

import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.Dependency;
import com.welremex.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;

import java.util.Set;

import org.apache.wicket.markup.html.panel.Panel;
import org.osgi.framework.BundleContext;

/**
 * A plugin contributes extensions to QuickBuild. Plugins are started in dependency order 
 * by {@link PluginManager}, and stopped in reverse order.
 */
public interface Plugin extends Dependency {
	
	/**
	 * Starts the plugin. All plugins this plugin depends on are started before.
	 */
	void start(BundleContext context) throws Exception;
	
	/**
	 * Stops the plugin. Plugins depending on this plugin are stopped before.
	 */
	void stop(BundleContext context) throws Exception;
	
	String getId();
	
	String getName();
	
	String getVendor();
	
	String getVersion();
	
	Set<String> getDependencyIds();
	
	/**
	 * Get extensions contributed by this plugin. 
	 */
	Object[] getExtensions();
	
	/**
	 * Get extensions which do not rely on setting of this plugin, so they can be used 
	 * even if the plugin is not enabled or configured.
	 */
	Object[] getSettingIndependentExtensions();
	
	PluginCategory getCategory();
	
	/**
	 * Get absolute path of the jar file or class directory holding this plugin.
	 */
	String getClasspath();
	
	boolean isEnabled();
	
	void setEnabled(boolean enabled);

	Class<?> getSettingClass();
	
	Class<?> getConfigurationSettingClass();
	
	Class<?> getGroupSettingClass();
	
	Class<?> getUserSettingClass();
	
	Object getSetting(boolean interpolate);
	
	void saveSetting(Object setting);
	
	Object getConfigurationSetting(Configuration configuration, boolean interpolate);
	
	Object findConfigurationSetting(Configuration configuration, boolean interpolate);
	
	void saveConfigurationSetting(Configuration configuration, Object pluginSetting);
	
	Object getUserSetting(User user, boolean interpolate);
	
	void saveUserSetting(User user, Object pluginSetting);
	
	Object getGroupSetting(Group group, boolean interpolate);
	
	void saveGroupSetting(Group group, Object pluginSetting);
	
	void statusChanged();
	
	void settingChanged();
	
	AbstractPluginSettingEditPage getSettingEditPage();
	
	Panel getConfigurationSettingPanel(String panelId);
	
}
