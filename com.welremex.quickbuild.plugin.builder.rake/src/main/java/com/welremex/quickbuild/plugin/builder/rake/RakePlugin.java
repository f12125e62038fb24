/*
 * Plugs the Rake builder into the plugin system: getExtensions contributes the step type,
 * getSettingClass names the global setting type and getCategory files the plugin under builders.
 */
package com.welremex.quickbuild.plugin.builder.rake;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Registers RakeBuildStep as a step and RakeSetting as the plugin's global setting.
 */
public class RakePlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		// A new array with a single anonymous provider is built on each call.
		return new Object[] {new StepProvider() {

			@Override
			public Class<? extends Step> getStepClass() {
				return RakeBuildStep.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return RakeSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}
	
}
