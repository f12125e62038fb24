/*
 * Hands its extensions to the platform as one array of provider objects and a task. The resolver
 * is the only part with logic: it reads the build configuration's ExternalArtifactSetting, the
 * class named by getConfigurationSettingClass, to find the directory.
 */
package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.ExternalArtifactResolver;
import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Registers the artifact publishing step, the gadgets listing published and external artifacts,
 * the artifact cleanup maintenance task, and the resolver of a build's external artifact directory
 * from ExternalArtifactSetting, its configuration setting.
 */
public class ArtifactPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ArtifactPublishStep.class;
					}
					
				}, 
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return ArtifactGadget.class;
					}
					
				}, 
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return ExternalArtifactGadget.class;
					}
					
				}, 
				new ArtifactCleanupTask(), 
				new ExternalArtifactResolver() {

					private static final long serialVersionUID = 1L;

					@Override
					public String getExternalArtifactDir(Build build) {
						// The build is pushed onto Context so the setting lookup and
						// getExternalDirectory run for that build. The finally block pops it even
						// if the lookup throws, which keeps every push paired with a pop. The
						// result is null when the configuration has no setting.
						Context.push(build);
						try {
							ExternalArtifactSetting setting = PluginSettingHelper.findConfigurationSetting(
									ArtifactPlugin.class, build.getConfiguration(), true);
							return setting != null ? setting.getExternalDirectory() : null;
						} finally {
							Context.pop();
						}
					}
					
				}
		};
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		// Pairs with the resolver above, which looks up a setting of this type for a build's
		// configuration.
		return ExternalArtifactSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SYSTEM;
	}
	
}
