/*
 * Assembles the JIRA tracker plugin by filling the hooks of AbstractTrackerPlugin with JIRA
 * classes for its category, tracker, settings, REST resource and gadget. Each of the four step
 * types is wrapped in a JiraStepProvider that consults the current configuration every time it is
 * asked. As a result, the steps appear and disappear with the JIRA setting without the extensions
 * being registered again.
 */
package com.welremex.quickbuild.plugin.tracker.jira;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.jira.gadget.JiraGadget;
import com.welremex.quickbuild.plugin.tracker.jira.rest.JiraRestResource;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraUserSetting;
import com.welremex.quickbuild.plugin.tracker.jira.step.CreateIssueStep;
import com.welremex.quickbuild.plugin.tracker.jira.step.ReleaseNotesStep;
import com.welremex.quickbuild.plugin.tracker.jira.step.ReleaseVersionStep;
import com.welremex.quickbuild.plugin.tracker.jira.step.UpdateIssueStep;
import com.welremex.quickbuild.stepsupport.Step;

public class JiraPlugin extends AbstractTrackerPlugin {

	@Override
	protected IssueCategory createCategory() {
		return new JiraCategory();
	}
	
	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[] {JiraRestResource.class};
	}
	
	@Override
	public Class<?> getConfigurationSettingClass() {
		return JiraSetting.class;
	}

	@Override
	public Class<?> getUserSettingClass() {
		return JiraUserSetting.class;
	}

	@Override
	public IssueTracker createTracker() {
		return new JiraTracker();
	}
	
	/**
	 * The JIRA steps are offered only while the current configuration has a JIRA setting.
	 */
	@Override
	protected Object[] getExtraExtensions() {
		return new Object[] {
				new JiraStepProvider(CreateIssueStep.class), 
				new JiraStepProvider(UpdateIssueStep.class), 
				new JiraStepProvider(ReleaseVersionStep.class), 
				new JiraStepProvider(ReleaseNotesStep.class)};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		// A raw Class array is used because Java cannot create a generic array, which is why the
		// unchecked warning is suppressed.
		return new Class[] {JiraGadget.class};
	}
	
	private static class JiraStepProvider extends StepProvider {

		private final Class<? extends Step> stepClass;
		
		JiraStepProvider(Class<? extends Step> stepClass) {
			this.stepClass = stepClass;
		}
		
		@Override
		public Class<? extends Step> getStepClass() {
			// The check is made on every call rather than at construction, so a setting added or
			// removed later changes the answer.
			if (JiraSetting.get(Context.getConfiguration()) != null)
				return stepClass;
			else
				return null;
		}
	}
}
