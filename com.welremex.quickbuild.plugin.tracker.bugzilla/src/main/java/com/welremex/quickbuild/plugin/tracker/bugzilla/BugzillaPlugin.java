/*
 * Registers the Bugzilla tracker with the tracker plugin base by supplying the category, REST
 * resource, gadget, configuration setting class and tracker instance, plus one step provider. That
 * provider offers the create-issue step only when a Bugzilla setting applies to the current
 * configuration.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.tracker.bugzilla.gadget.BugzillaGadget;
import com.welremex.quickbuild.plugin.tracker.bugzilla.rest.BugzillaRest;
import com.welremex.quickbuild.plugin.tracker.bugzilla.setting.BugzillaSetting;
import com.welremex.quickbuild.plugin.tracker.bugzilla.step.CreateIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.stepsupport.Step;

public class BugzillaPlugin extends AbstractTrackerPlugin {

	@Override
	protected IssueCategory createCategory() {
		return new BugzillaCategory();
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[]{BugzillaRest.class};
	}

	@Override
	protected Object[] getExtraExtensions() {
		return new Object[]{new StepProvider() {
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Class<? extends Step> getStepClass() {
                // The check runs on each call, so the create-issue step appears or disappears as
                // the current configuration gains or loses an applicable Bugzilla setting; null
                // means no step is offered.
                if (!BugzillaSetting.isApplicable(Context.getConfiguration()))
                    return null;
                else
                    return (Class<? extends Step>) (Class) CreateIssueStep.class;
			}
			
		}};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[]{BugzillaGadget.class};
	}

	/**
	 * Not marked as an override; it returns the setting type the plugin keeps per configuration.
	 */
	public Class<?> getConfigurationSettingClass() {
		return BugzillaSetting.class;
	}

	@Override
	public IssueTracker createTracker() {
		return new BugzillaTracker();
	}

}
