/*
 * Registers NAnt as a builder-category plugin that offers one build step type through a
 * StepProvider and names NAntSetting as its settings class.
 */
package com.welremex.quickbuild.plugin.builder.nant;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

public class NAntPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		// The array holds only one extension, an anonymous StepProvider that returns the
		// NAntBuildStep class.
		return new Object[] {new StepProvider() {

			@Override
			public Class<? extends Step> getStepClass() {
				return NAntBuildStep.class;
			}
			
		}};
	}

	@Override
	public Class<?> getSettingClass() {
		return NAntSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}
	
}
