/*
 * Registers the Jabber notifier with the plugin framework and names the classes for its global
 * setting, per-user setting and per-configuration message template. It exposes one JabberNotifier
 * bound to this plugin.
 */
package com.welremex.quickbuild.plugin.notifier.jabber;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;

public class JabberPlugin extends AbstractPlugin {

	JabberPlugin() {
	}
	
	@Override
	public Object[] getExtensions() {
		return new Object[] {new JabberNotifier(this)};
	}

	@Override
	public Class<?> getSettingClass() {
		return JabberSetting.class;
	}

	@Override
	public Class<?> getUserSettingClass() {
		return JabberUserSetting.class;
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return JabberNotificationTemplate.class;
	}
	
	@Override
	public PluginCategory getCategory() {
		return PluginCategory.NOTIFIER;
	}

}
