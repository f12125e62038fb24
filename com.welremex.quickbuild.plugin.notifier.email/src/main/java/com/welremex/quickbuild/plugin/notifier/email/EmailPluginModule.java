/*
 * Binds EmailPlugin as this module's plugin class and leaves the base module's configuration
 * unchanged.
 */
package com.welremex.quickbuild.plugin.notifier.email;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.AbstractPluginModule;

public class EmailPluginModule extends AbstractPluginModule {
	
	@Override
	protected void configure() {
		super.configure();
	}

	@Override
	protected Class<? extends AbstractPlugin> getPluginClass() {
		return EmailPlugin.class;
	}

}
