/*
 * Base for JIRA updaters that act on a computed list of issue keys: subclasses supply the keys,
 * and this class fetches, filters and changes each issue through one shared client. onBeforeUpdate
 * opens that client and caches the server's priorities, statuses, resolutions and issue types.
 * needUpdate, getIssue and updateIssue all use that client and cache, so they only work between
 * onBeforeUpdate and onAfterUpdate, which closes the client. A non-empty workflow action turns
 * each update from a plain field change into a workflow transition.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.jira.JiraIssue;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.step.UpdateIssueStep;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemotePriority;
import org.swift.common.soap.jira.RemoteResolution;
import org.swift.common.soap.jira.RemoteStatus;

public abstract class AbstractIssueListUpdater extends  
		com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractIssueListUpdater 
		implements JiraIssueUpdater {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Default workflow action, which is also the first choice offered by getAvailableSteps; set it
	 * blank to make updates plain field changes.
	 */
	private String progressStep = "Resolve Issue";
	
	/**
	 * Transient, so none of this server state is serialized with the step; onBeforeUpdate rebuilds
	 * it for each run, and the other overrides need it set first.
	 */
	private transient JiraClient globalClient;
	
	/**
	 * Lookup tables passed to JiraIssue.of so that update conditions see a fully described issue;
	 * they are fetched once per run rather than once per issue.
	 */
	private transient RemotePriority[] remotePriorities;
	
	private transient RemoteStatus[] remoteStatuses;
	
	private transient RemoteResolution[] remoteResolutions;
	
	private transient RemoteIssueType[] remoteTypes;
	
	@Editable(name="Workflow Action", description="Define a workflow action the issue will trigger. Leave blank to do nothing.", order=1100)
	@ExpressionProvider("getAvailableSteps")
	@Scriptable
	public String getProgressStep() {
		return progressStep;
	}

	public void setProgressStep(String progressStep) {
		this.progressStep = progressStep;
	}
	
	@Override
	protected Class<? extends AbstractPlugin> getPluginClass() {
		return JiraPlugin.class;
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
	protected boolean needUpdate(Issue issue) {
		// Records the chosen action under the key "step" in the inherited attributes map, once for
		// each issue checked.
		if (isProgress())
			attributes.put("step", getProgressStep());
		UpdateIssueStep s = (UpdateIssueStep) step;
		String updateCondition = s.getUpdateCondition();
		// No condition means every issue is updated; otherwise the script runs with the wrapped
		// issue bound as "issue" and must yield a Boolean.
		if (!Strings.isNullOrEmpty(updateCondition)) {
			JiraIssue i = (JiraIssue) issue;
			return (Boolean) ScriptEngine.instance.evaluate(
					updateCondition, ImmutableMap.of("issue", JiraIssue.of(
							i.getRemoteIssue(), remoteStatuses, remotePriorities, 
							remoteResolutions, remoteTypes)));
		} else {
			return true;
		}
	}
	
	private boolean isProgress() {
		return !StringUtils.isEmpty(getProgressStep());
	}
	
	@Override
	protected void onAfterUpdate() {
		JiraClient.closeQuietly(globalClient);
	}

	@Override
	protected Issue getIssue(String key) {
		try {
			RemoteIssue remoteIssue = globalClient.getIssue(key);
			if (remoteIssue == null)
				return null;
			return new JiraIssue(remoteIssue);
		} catch (TrackerException e) {
			Context.getLogger().warn("Fetch issue " + key + " failed.", e);
			return null;
		}
	}
	
	@Override
	protected String getUpdateAction() {
		if (isProgress())
			return "progress";
		else
			return super.getUpdateAction();
	}
	
	@Override
	protected void updateIssue(String key, Map<String, String> attributes) {
		if (isProgress())
			globalClient.progressWorkflow(key, attributes);
		else
			globalClient.updateIssue(key, attributes);
	}
	
	/**
	 * Choices for the Workflow Action property, found by name through its ExpressionProvider
	 * annotation; each label is also its value, and insertion order is kept for display.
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
