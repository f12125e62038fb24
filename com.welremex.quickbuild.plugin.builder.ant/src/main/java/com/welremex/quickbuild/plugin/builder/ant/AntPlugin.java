/*
 * Registers the Ant build step as this plugin's single step extension, names AntSetting as the
 * class holding its configuration, and files the plugin in the builder category.
 */
package com.welremex.quickbuild.plugin.builder.ant;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

public class AntPlugin extends AbstractPlugin {
	
	@SuppressWarnings("serial")
	@Override
	public Object[] getExtensions() {
		return new Object[]{new StepProvider() {

			@Override
			public Class<? extends Step> getStepClass() {
				return AntBuildStep.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return AntSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}

}
