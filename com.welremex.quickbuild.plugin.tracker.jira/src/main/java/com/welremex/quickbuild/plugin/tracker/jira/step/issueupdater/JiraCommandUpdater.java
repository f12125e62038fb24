/*
 * Applies commit commands found in commit messages to JIRA issues. onBeforeUpdate opens one client
 * and caches the server's lookup tables, executeCommand then handles the current command using
 * that client, and onAfterUpdate closes it, so executeCommand and needUpdate depend on that order.
 * A command passes a project check, an existence check, a staleness check and the step's update
 * condition before it becomes either a workflow transition or a plain field update.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractCommitCommandUpdater;
import com.welremex.quickbuild.plugin.tracker.jira.JiraHelper;
import com.welremex.quickbuild.plugin.tracker.jira.JiraIssue;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraCommandDef;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;
import com.welremex.quickbuild.plugin.tracker.jira.step.UpdateIssueStep;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemotePriority;
import org.swift.common.soap.jira.RemoteResolution;
import org.swift.common.soap.jira.RemoteStatus;

@Editable(name = "Update issues according to commit commands", order = 10)
public class JiraCommandUpdater extends AbstractCommitCommandUpdater implements
		JiraIssueUpdater {

	private static final long serialVersionUID = 1L;

	/**
	 * Off by default, so an issue edited after the commit stops the update with an error.
	 */
	private boolean forceUpdate = false;

	/**
	 * Command definitions edited by the user; initCommandDefs fills in the defaults.
	 */
	private List<JiraCommandDef> commandDefs;

	/**
	 * Transient state that onBeforeUpdate opens and fills for each run; it is never serialized
	 * with the step.
	 */
	private transient JiraClient globalClient;

	private transient RemotePriority[] remotePriorities;

	private transient RemoteStatus[] remoteStatuses;

	private transient RemoteResolution[] remoteResolutions;
	
	private transient RemoteIssueType[] remoteTypes;

	@Override
	protected AbstractIssueTracker createTracker() {
		return new JiraTracker();
	}
	
	@Override
	protected void onBeforeUpdate() {
		super.onBeforeUpdate();
		globalClient = JiraClient.newInstance();
		remotePriorities = globalClient.getPriorities();
		remoteStatuses = globalClient.getStatuses();
		remoteResolutions = globalClient.getResolutions();
		remoteTypes = globalClient.getIssueTypes();
	}

	@Override
	protected void onAfterUpdate() {
		super.onAfterUpdate();
		JiraClient.closeQuietly(globalClient);
	}

	protected void executeCommand() {
		Logger logger = Context.getLogger();
		CommitCommand command = getCurrentCommand();
		// Keys are upper-cased before lookup, so "tst-123" becomes "TST-123".
		String issueKey = command.getIssue().toUpperCase();
		JiraSetting setting = (JiraSetting) trackerSetting;
		// Issues outside the associated project of the tracker setting are skipped with an info
		// message rather than an error.
		if (!JiraHelper.isIssueInProject(issueKey, setting.getAssociatedProject())) {
			logger.info("Issue " + issueKey + " doesn't belong to project "
					+ setting.getAssociatedProject());
			return;
		}
		RemoteIssue issue = globalClient.getIssue(issueKey);
		// A missing issue is also only logged.
		if (issue == null) {
			logger.info("Issue " + issueKey + " doesn't exist");
			return;
		}
		Date commitDate = command.getDate();
		Calendar updated = issue.getUpdated();
		// Staleness check: with a commit at 10:00 and the issue last updated at 10:05, the command
		// throws. The check is skipped when forceUpdate is set, when the key is already in
		// updatedIssues, or when the server reports no update time.
		if (!forceUpdate && !updatedIssues.contains(issueKey) 
				&& updated != null
				&& updated.getTime().after(commitDate)) {
			throw new TrackerException("This issue has been updated after commit.");
		}
		// A false update condition skips the issue quietly, logging at debug level.
		if (!needUpdate(issue)) { 
			logger.debug("Updating issue [" + issueKey + "] ignored " +
					"due to not matching updating condition ");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Updating issue [" + issueKey + "] via command: "
						+ command);
			}
			// A non-empty "step" option turns the command into a workflow transition; for example,
			// "fix TST-123" carries step=Resolve Issue, while "update" carries no options and
			// becomes a field update.
			if (isProgressCommand(command))
				globalClient.progressWorkflow(issueKey, command.getOptions());
			else
				globalClient.updateIssue(issueKey, command.getOptions());
		}
	}

	/**
	 * Whitespace-only conditions count as none; otherwise the script sees the issue, wrapped with
	 * the cached lookup tables, as "issue" and must return a Boolean.
	 */
	protected boolean needUpdate(RemoteIssue issue) {
		UpdateIssueStep s = (UpdateIssueStep) step;
		if (StringUtils.isBlank(s.getUpdateCondition())) {
			return true;
		} else {
			return (Boolean) ScriptEngine.instance.evaluate(s.getUpdateCondition(), 
					ImmutableMap.builder()
						.put("issue", JiraIssue.of(issue, remoteStatuses, 
								remotePriorities, remoteResolutions, remoteTypes))
						.build());
		}
	}

	private boolean isProgressCommand(CommitCommand command) {
		return !StringUtils.isEmpty(command
				.getOptionValue("step"));
	}

	/**
	 * Default commands: five map to the same workflow actions the list updaters offer, "accept"
	 * sets the assignee from the expression ${step.getTrackerUser()}, and "update" sets nothing by
	 * itself.
	 */
	protected void initCommandDefs() {
		commandDefs = new ArrayList<>();
		commandDefs.add(new JiraCommandDef("update", ""));
		commandDefs.add(new JiraCommandDef("accept", 
				"assignee=${step.getTrackerUser()}"));
		commandDefs.add(new JiraCommandDef("start", "step=Start Progress"));
		commandDefs.add(new JiraCommandDef("stop", "step=Stop Progress"));
		commandDefs.add(new JiraCommandDef("reopen", "step=Reopen Issue"));
		commandDefs.add(new JiraCommandDef("fix", "step=Resolve Issue"));
		commandDefs.add(new JiraCommandDef("close", "step=Close Issue"));
	}

	/**
	 * Exposes the edited list, not a fresh copy of the defaults, as the commit command
	 * definitions.
	 */
	protected List<? extends CommitCommandDef> getCommitCommandDefs() {
		return getCommandDefs();
	}

	@Editable(name = "Commit Commands", order = 1500, description = "QuickBuild will search for defined commands in SCM commit "
			+ "messages, and update associated issues using specified attributes. For example, if "
			+ "command \"fix\" is defined to set step to \"Resolve Issue\", occurrence of "
			+ "\"fix TST-123\" in commit messages will be interpreted as resolving issue \"TST-123\" "
			+ "in current build. Refer to <a href=\"$docroot/Commit+Command\" target=\"_blank\">command "
			+ "syntax</a> on how to use defined commands in commit messages.<br/>"
			+ "<strong>NOTE:</strong> Commit commands are case-insensitive.")
	@Size(min = 1, max = 1000)
	@NotEmpty
	@Scriptable
	@ScriptApi
	public List<JiraCommandDef> getCommandDefs() {
		return commandDefs;
	}

	public void setCommandDefs(List<JiraCommandDef> commandDefs) {
		this.commandDefs = commandDefs;
	}

	@Editable(name = "Force Update", order = 1400, description = "Force update issue even it was changed after commit.")
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

}
