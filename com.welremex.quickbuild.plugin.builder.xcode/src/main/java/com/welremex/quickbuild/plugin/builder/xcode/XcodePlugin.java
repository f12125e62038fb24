/*
 * Registers the Xcode build step as a builder plugin, exposing XcodeStep through a single step
 * provider and PluginSetting as its plugin-wide settings class.
 */
package com.welremex.quickbuild.plugin.builder.xcode;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

public class XcodePlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[]{new StepProvider(){

			@Override
			public Class<? extends Step> getStepClass() {
				return XcodeStep.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return PluginSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}
}
