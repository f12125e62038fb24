/*
 * Registers the MSN notifier with the plugin framework: it supplies one MsnNotifier bound to this
 * plugin and declares the classes that hold its global, per-user and per-configuration settings.
 */
package com.welremex.quickbuild.plugin.notifier.msn;

import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;

import javax.inject.Inject;

import org.osgi.framework.BundleContext;

public class MsnPlugin extends AbstractPlugin {
	
	@Inject
	MsnPlugin() {
	}

	@Override
	public void start(BundleContext context)
			throws Exception {
		super.start(context);
	}

	@Override
	public void stop(BundleContext context)
			throws Exception {
		super.stop(context);
	}

	@Override
	public Object[] getExtensions() {
		// Each call builds a new notifier, which reads its settings back through this plugin.
		return new Object[] { new MsnNotifier(this) };
	}

	

    @Override
    public Class<?> getSettingClass() {
        return MsnSetting.class;
    }

    @Override
    public Class<?> getUserSettingClass() {
        return MsnUserSetting.class;
    }

    @Override
	public Class<?> getConfigurationSettingClass() {
		return MsnNotificationTemplate.class;
	}
	
	@Override
	public PluginCategory getCategory() {
		return PluginCategory.NOTIFIER;
	}

	
}
