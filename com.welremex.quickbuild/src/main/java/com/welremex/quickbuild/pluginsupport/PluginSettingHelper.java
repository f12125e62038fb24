package com.welremex.quickbuild.pluginsupport;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

/**
 * Static shortcuts to get and save settings of a plugin identified by its class.
 */
public class PluginSettingHelper {

	private static Plugin getPlugin(Class<? extends Plugin> pluginClass) {
		Plugin plugin = PluginManager.instance.getPlugin(pluginClass);
		if (plugin == null)
			throw new QuickbuildException("Can not find plugin: " + pluginClass.getName());
		return plugin;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getSetting(Class<? extends Plugin> pluginClass, boolean interpolate) {
		return (T) getPlugin(pluginClass).getSetting(interpolate);
	}
	
	public static void saveSetting(Class<? extends Plugin> pluginClass, Object setting) {
		getPlugin(pluginClass).saveSetting(setting);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getUserSetting(Class<? extends Plugin> pluginClass, User user, boolean interpolate) {
		return (T) getPlugin(pluginClass).getUserSetting(user, interpolate);
	}
	
	public static void saveUserSetting(Class<? extends Plugin> pluginClass, User user, Object setting) {
		getPlugin(pluginClass).saveUserSetting(user, setting);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T findConfigurationSetting(Class<? extends Plugin> pluginClass, 
			Configuration configuration, boolean interpolate) {
		return (T) getPlugin(pluginClass).findConfigurationSetting(configuration, interpolate);
	}
	
	/**
	 * Get default setting of specified setting class. The default setting is a newly created 
	 * instance of the class, and is only returned if it passes validation, that is, if the 
	 * setting can be used without being configured.
	 * 
	 * @return
	 * 			default setting, or <tt>null</tt> if the setting needs to be configured 
	 * 			explicitly
	 */
	public static Object getDefaultSetting(Class<?> settingClass) {
		Object setting;
		try {
			setting = settingClass.newInstance();
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}
		if (EditorHelper.getValidator().validate(setting).isEmpty())
			return setting;
		else
			return null;
	}
	
}
