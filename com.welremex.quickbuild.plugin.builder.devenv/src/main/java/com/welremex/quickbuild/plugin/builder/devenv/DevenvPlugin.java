/*
 * Plugs the devenv builder into the plugin system: getExtensions contributes the step type,
 * getSettingClass names the global setting type and getCategory files the plugin under builders.
 */
package com.welremex.quickbuild.plugin.builder.devenv;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Registers DevenvStep as a step and DevenvPluginSetting as the plugin's global setting.
 */
public class DevenvPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		// A new array with a single anonymous provider is built on each call.
		return new Object[] {new StepProvider() {

			@Override
			public Class<? extends Step> getStepClass() {
				return DevenvStep.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return DevenvPluginSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}
	
}
