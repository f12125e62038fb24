package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Registers the artifact publishing step, the gadgets listing published and external artifacts,
 * and the artifact cleanup maintenance task. ExternalArtifactSetting is its configuration setting.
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
				new ArtifactCleanupTask()
		};
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return ExternalArtifactSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SYSTEM;
	}
	
}
