/*
 * Registers TeamForge with the tracker plugin framework. It supplies the issue tracker, a REST
 * resource class, the issue category, configuration and per-user setting classes, and a gadget,
 * and adds an authenticator provider and four step providers as extra extensions. Each step
 * provider asks isApplicable on every call, so a step is offered only while a TeamForge
 * configuration setting exists. The authenticator provider always returns its class.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge;

import com.welremex.quickbuild.extensionpoint.AuthenticatorProvider;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.teamforge.gadget.TeamForgeGadget;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeUserSetting;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.CreateArtifactStep;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.CreateReleaseStep;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.UpdateArtifactStep;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.UploadFilesStep;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.stepsupport.Step;

public class CTFPlugin extends AbstractTrackerPlugin {

	@Override
	public IssueTracker createTracker() {
		return new TeamForgeTracker();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {CTFRestResource.class};
	}
	
	@Override
	protected IssueCategory createCategory() {
		return new TeamForgeCategory();
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return TeamForgeSetting.class;
	}

	@Override
	public Class<?> getUserSettingClass() {
		return TeamForgeUserSetting.class;
	}
	
	/**
	 * Counts TeamForge as configured when TeamForgeSetting.get() returns a non-null setting;
	 * nothing else in the setting is checked.
	 */
	private static boolean isApplicable() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		
		return (setting != null);
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// Java cannot create an array of a parameterized Class type, so a raw Class array is
		// returned in its place.
		return new Class[]{TeamForgeGadget.class};
	}

	@Override
	protected Object[] getExtraExtensions() {
		// The authenticator comes first, followed by the create-artifact, update-artifact,
		// create-release and upload-files step providers.
		return new Object[] {
				new AuthenticatorProvider() {
					
					@Override
					public Class<? extends Authenticator> getAuthenticatorClass() {
						return CTFAuthenticator.class;
					}
				},
				new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						// The check runs on each call, not once at startup, so the step appears or
						// disappears as the TeamForge setting is added or removed; null means "no
						// step".
						return isApplicable()?CreateArtifactStep.class:null;
					}
				},
				new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						return isApplicable()?UpdateArtifactStep.class:null;
					}
				},
				new StepProvider() {
					
					@Override
					public Class<? extends Step> getStepClass() {
						return isApplicable()?CreateReleaseStep.class:null;
					}
				},
				new StepProvider() {
				
					@Override
					public Class<? extends Step> getStepClass() {
						return isApplicable()?UploadFilesStep.class:null;
					}
				}
		};
	}
}
