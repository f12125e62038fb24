/*
 * Registers the email notifier as a notifier-category plugin whose per-configuration setting is
 * EmailNotificationTemplate. It keeps the text of the alert-notification.vm resource, loaded at
 * construction, for node alert emails.
 */
package com.welremex.quickbuild.plugin.notifier.email;

import com.google.common.base.Throwables;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.wicket.util.io.IOUtils;
import org.apache.wicket.util.io.Streams;
import org.osgi.framework.BundleContext;

public class EmailPlugin extends AbstractPlugin {
	
	private final String alertsTemplate;
	
	EmailPlugin() {
		// The resource is read relative to this class's package. An IOException is rethrown
		// unchecked, so the plugin cannot be built without the template, and the stream is closed
		// in every case.
		InputStream in = getClass().getResourceAsStream("alert-notification.vm");
		try {
			alertsTemplate = Streams.readString(in);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	@Override
	public Object[] getExtensions() {
		// Each call creates a new EmailNotifier bound to this plugin.
		return new Object[]{new EmailNotifier(this)};
	}

	@Override
	public Class<? extends Serializable> getSettingClass() {
		// There is no system-wide setting; only the per-configuration template exists.
		return null;
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return EmailNotificationTemplate.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.NOTIFIER;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	public String getAlertsTemplate() {
		return alertsTemplate;
	}
	
	public static EmailPlugin getInstance() {
		return PluginManager.instance.getPlugin(EmailPlugin.class);
	}
	
}
