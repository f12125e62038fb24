/*
 * Connects the Trac tracker to the plugin framework. It supplies the category, tracker, REST
 * resource, configuration and user setting classes, and gadget. It also supplies four extra
 * providers: three offer build steps and one offers the milestone-based version manager. Each
 * provider returns its class only while TracSetting.isApplicable() is true and returns null
 * otherwise, so the steps and the version manager appear only when Trac is applicable.
 */
package com.welremex.quickbuild.plugin.tracker.trac;

import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.VersionManagerProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.trac.gadget.TracGadget;
import com.welremex.quickbuild.plugin.tracker.trac.rest.TracRestResource;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracUserSetting;
import com.welremex.quickbuild.plugin.tracker.trac.step.CreateIssueStep;
import com.welremex.quickbuild.plugin.tracker.trac.step.ReleaseMilestoneStep;
import com.welremex.quickbuild.plugin.tracker.trac.step.UpdateIssueStep;
import com.welremex.quickbuild.setting.configuration.version.VersionManager;
import com.welremex.quickbuild.stepsupport.Step;

public class TracPlugin extends AbstractTrackerPlugin {

	@Override
	protected IssueCategory createCategory() {
		return new TracCategory();
	}
	
	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {TracRestResource.class};
	}
	
	@Override
	public Class<?> getConfigurationSettingClass() {
		return TracSetting.class;
	}

	@Override
	public Class<?> getUserSettingClass() {
		return TracUserSetting.class;
	}

	@Override
	public IssueTracker createTracker() {
		return new TracTracker();
	}
	
	/**
	 * Each step class is cast through the raw Class type so it can be returned as Class<? extends
	 * Step>. The annotation suppresses the unchecked and raw-type warnings that this double cast
	 * produces.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Object[] getExtraExtensions() {
		return new Object[] {
				new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						// Applicability is checked on every call rather than once when the plugin
						// loads, so the result follows the current settings.
						if (TracSetting.isApplicable())
							return (Class<? extends Step>) (Class) CreateIssueStep.class;
						else
							return null;
					}
					
				}, new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						if (TracSetting.isApplicable())
							return (Class<? extends Step>) (Class) UpdateIssueStep.class;
						else
							return null;
					}
					
				}, new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						if (TracSetting.isApplicable())
							return (Class<? extends Step>) (Class) ReleaseMilestoneStep.class;
						else
							return null;
					}
					
				}, new VersionManagerProvider() {
					
					@Override
					public Class<? extends VersionManager> getVersionManagerClass() {
						// The version manager takes the next build version from the first
						// unreleased Trac milestone.
						if (TracSetting.isApplicable())
							return TracVersionManager.class;
						else
							return null;
					}
					
				}
		};
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// Java does not allow creating a generic array, so a raw Class array is built and returned
		// as the generic array type.
		return new Class[] {TracGadget.class};
	}
	
}
