/*
 * Plugin entry that plugs the Redmine types into the generic tracker plugin base: tracker,
 * category, setting class, gadget and REST resource. It also adds a step provider for the
 * create-issue step.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.stepsupport.Step;

public class RedminePlugin extends AbstractTrackerPlugin {

	@Override
	public IssueTracker createTracker() {
		return new RedmineTracker();
	}

	@Override
	protected IssueCategory createCategory() {
		return new RedmineCategory();
	}

	@Override
	public Class<?> getConfigurationSettingClass() {
		return RedmineSetting.class;
	}

	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[]{RedmineGadget.class};
	}

	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class[]{RedmineRestResource.class};
	}
	
    @Override
    protected Object[] getExtraExtensions() {
        // The provider returns CreateIssueStep only while a RedmineSetting resolves for the
        // current configuration, and null otherwise, so the step depends on a configured Redmine
        // server.
        return new Object[] {new StepProvider() {

            @Override
            public Class<? extends Step> getStepClass() {
                if (RedmineSetting.get(Context.getConfiguration()) == null) {
                    return null;
                } else {
                    return CreateIssueStep.class;
                }
            }
            
        }};
    }

}
