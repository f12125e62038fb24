package com.welremex.quickbuild.plugin.tracker.core.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractUpdateIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Base class for updating a list of issues in batch.
 * 
 */
public abstract class AbstractIssueListUpdater implements IssueUpdater {
    private static final long serialVersionUID = 1L;

    protected transient AbstractUpdateIssueStep step;

	protected transient Map<String, String> attributes;

    protected abstract Set<String> getIssueKeys();
	
	protected abstract Issue getIssue(String issueKey);
	
	/**
	 * Real update logic is implemented in this method.
	 * 
	 * @param issueKey
	 * @param attributes
	 */
	protected abstract void updateIssue(String issueKey, Map<String, String> attributes);
	
	/**
	 * Do update action, will call life cycle method before and after update
	 */
	@Override
	public void update(AbstractUpdateIssueStep step) {
		this.step = step;
		
		Set<String> issueKeys = getIssueKeys(); 
		
		// An empty or null key set returns before onBeforeUpdate(), so neither lifecycle hook
		// runs.
		if (issueKeys == null || issueKeys.isEmpty())
			return;

		AbstractTrackerSetting setting = step.getTrackerSetting();
		DataReport failedReport = step.getFailedReport();
		Map<String, String> issueActions = step.getIssueActions();
		Logger logger = Context.getLogger();

		// The attributes are computed once. Every command and every updateIssue call shares this
		// same map.
		attributes = getUpdateAttributes();

		try {
			onBeforeUpdate();
			
			for (String each : issueKeys) {
				CommitCommand command = new CommitCommand(each, getUpdateAction());
				command.setOptions(attributes);
				
				try {
					Issue issue = getIssue(each);
					// A missing issue is only logged. It is not added to issueActions or to the
					// failed report.
					if (issue == null) {
						logger.warn("Issue '" + each + "' does not exist in server " + setting.getHost() +".");
						continue;
					}
					// This is recorded before the needUpdate filter, so skipped issues still
					// appear in issueActions.
					issueActions.put(each, getUpdateAction());
					
					if (!needUpdate(issue)) {
						logger.debug("Updating issue [" + issue.getIssueKey()+ "] ignored due to not matching updating condition ");
						continue;
					}
					
					updateIssue(each, attributes);
				} catch(TrackerException e) {
					if (logger.isDebugEnabled()) {
						logger.warn(
								"Ignore updating issue " + each + ".",
								e);
					} else {
						logger.warn(
								"Ignore updating issue " + each
										+ " due to " + e.getMessage());
					}

					// No changeset exists here, so changeId is empty and the committer is the
					// tracker setting user. The row id serves as dummyId.
					DataRow row = failedReport.addRow();
					row.setValue("dummyId", row.getId());
					row.setValue("changeId", "");
					row.setValue("committer", setting.getUser());
					row.setValue("issueKey", each);
					row.setValue("command", command.toString());
					row.setValue("cause", e.getMessage());
				}
			}			
		} finally {
			// Runs even when a non-tracker exception ends the loop.
			onAfterUpdate();
		}
	}
	/**
	 * By default, an issue is updated only if there are attributes to update;
	 * derived classes may override this method to apply filtering.
	 * 
	 */
	protected boolean needUpdate(Issue issue) {
		// Relies on attributes set in update(). Empty attributes mean every issue is skipped.
		return !attributes.isEmpty();
	}

	protected Map<String, String> getUpdateAttributes() {
		return StringHelper.getOptionsFromDefinition(step.getExtraAttributes());
	}

	/**
	 * The tracker plugin this updater belongs to, by default the plugin of the running step.
	 */
	protected Class<? extends AbstractPlugin> getPluginClass() {
		return step.getPluginClass();
	}

	/**
	 * Called in before update action, does nothing for default implementation
	 */
	protected void onBeforeUpdate() {
	}

	/**
	 * Called after update action, does nothing for default implementation.
	 * 
	 */
	protected void onAfterUpdate() {
	}
	
	protected String getUpdateAction() {
		return "update";
	}
}
