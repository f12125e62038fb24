/*
 * Registers a plugin whose only extension is a step provider that returns IncreaseVersionStep as
 * its step class, and places the plugin in the misc category.
 */
package com.welremex.quickbuild.plugin.versionupdater;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

public class VersionUpdaterPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] { new StepProvider() {
			
			@Override
			public Class<? extends Step> getStepClass() {
				return IncreaseVersionStep.class;
			}
		}};
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.MISC;
	}

}
