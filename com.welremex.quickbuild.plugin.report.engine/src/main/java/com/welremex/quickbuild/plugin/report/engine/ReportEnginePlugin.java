/*
 * Registers the report engine as a system-category plugin whose only extension is a REST
 * contribution exposing the ConnectionDumpRest resource class.
 */
package com.welremex.quickbuild.plugin.report.engine;

import com.google.common.collect.ImmutableSet;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.plugin.report.engine.rest.ConnectionDumpRest;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;

import java.util.Set;

public class ReportEnginePlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new RestResourceContribution() {
			
					@Override
					public Set<Class<?>> getResourceClasses() {
						return ImmutableSet.<Class<?>>of(ConnectionDumpRest.class);
					}
			
				}
		};
	}

	@Override
	public Class<?> getSettingClass() {
		// Returning null declares no settings class for this plugin.
		return null;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SYSTEM;
	}
	
}
