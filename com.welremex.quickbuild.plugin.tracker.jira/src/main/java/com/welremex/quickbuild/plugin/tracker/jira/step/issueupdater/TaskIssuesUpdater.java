/*
 * Updates the JIRA issues behind tasks that changesets closed, using one client opened in
 * onBeforeUpdate and closed in onAfterUpdate. For the current command, a set workflow action is
 * added as the "step" option and sent as a workflow transition. Without an action, the command's
 * options go out as a plain field update, or nothing is sent when there are no extra attributes
 * either.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractScmTaskUpdater;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axis.utils.StringUtils;

@Editable(name="Update issues corresponding to changeset closed tasks", order=40)
public class TaskIssuesUpdater extends AbstractScmTaskUpdater
		implements JiraIssueUpdater {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Default action; leaving it blank means plain field updates.
	 */
	private String progressStep = "Resolve Issue";
	
	/**
	 * Transient and only valid between onBeforeUpdate and onAfterUpdate, which executeCommand
	 * depends on.
	 */
	private transient JiraClient globalClient;

	@Override
	protected void onBeforeUpdate() {
		super.onBeforeUpdate();
		globalClient = JiraClient.newInstance();
	}

	@Override
	protected void onAfterUpdate() {
		super.onAfterUpdate();
		JiraClient.closeQuietly(globalClient);
	}

	@Editable(name="Workflow Action", description="Define a workflow action the issue will trigger. Leave blank to just update issue.", order=1100)
	@ExpressionProvider("getAvailableSteps")
	@Scriptable
	public String getProgressStep() {
		return progressStep;
	}

	public void setProgressStep(String progressStep) {
		this.progressStep = progressStep;
	}
	
	private boolean isProgress() {
		return !StringUtils.isEmpty(getProgressStep());
	}
	
	@Override
	protected void executeCommand() {
		// With neither an action nor extra attributes there is nothing to change, so the issue is
		// left alone.
		if (!isProgress() && extraAttributes.isEmpty()) {
			return;
		}
		if (isProgress()) {
			// For example, the action "Close Issue" adds step=Close Issue to the command before
			// the transition is sent.
			currentCommand.addOption("step", getProgressStep());
			globalClient.progressWorkflow(currentCommand.getIssue(), 
					currentCommand.getOptions());
		} else {
			globalClient.updateIssue(currentCommand.getIssue(), 
					currentCommand.getOptions());
		}
	}
	
	@Override
	protected AbstractIssueTracker getTracker() {
		// Returns a fresh tracker on each call.
		return new JiraTracker();
	}
	
	/**
	 * The same choices as the list updaters' Workflow Action property, found by name through the
	 * ExpressionProvider annotation.
	 */
	private static Map<String, String> getAvailableSteps() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("Resolve Issue", "Resolve Issue");
		map.put("Close Issue", "Close Issue");
		map.put("Start Progress", "Start Progress");
		map.put("Stop Progress", "Stop Progress");
		map.put("Reopen Issue", "Reopen Issue");		
		return map;
	}
}
