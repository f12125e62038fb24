/*
 * Registers the MSBuild build step with the platform under the BUILDER category. Its single
 * extension is a StepProvider that returns MSBuildStep, and MSBuildPluginSetting is declared as
 * its setting class.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

public class MSBuildPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						return MSBuildStep.class;
					}
				}
		};
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}

	@Override
	public Class<?> getSettingClass() {
		return MSBuildPluginSetting.class;
	}

}
