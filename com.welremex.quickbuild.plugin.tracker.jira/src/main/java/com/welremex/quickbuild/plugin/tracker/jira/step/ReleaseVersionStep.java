/*
 * Releases the current build version in the associated JIRA project and sets it as a fix version
 * on issues gathered by the configured providers. onBeforeRelease opens the client, reads the
 * project key and turns the accepted status names into the server's status ids. releaseVersion and
 * updateIssue depend on that state, so they need onBeforeRelease to have run first, and
 * onAfterRelease closes the client. The two migrate methods bring older stored XML documents up to
 * the current fields.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractReleaseVersionStep;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;
import com.welremex.quickbuild.plugin.tracker.jira.JiraHelper;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;
import com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider.CommitMessageProvider;
import com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider.IssueProviderWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.swift.common.soap.jira.RemoteStatus;

@Editable(name="Release JIRA Version", category="Issue Tracker", 
description="This step will release current build version in associated JIRA project. Version will " +
		"be created at JIRA side if it does not exist already. This step will also associate recent " +
		"resolved issues with current version via \"fix version/s\" field.<br/>" +
		"<strong>NOTE:</strong>" +
		"<ul class=\"square\">" +
		"\t<li>The \"fix Version/s\" field will be updated only for issues belonging to associated JIRA project " +
		"with Resolved/Closed status.</li>" +
		"\t<li>The user defined in JIRA Setting must have permission to administer project and edit project issues. " +
		"   Please note that by default users assigned to jira-administrators group does not have permission to " +
		"   edit project issues unless they are also assigned to jira-developers group.</li>" +
		"</ul>")
public class ReleaseVersionStep extends AbstractReleaseVersionStep {

	private static final long serialVersionUID = 1L;

	/**
	 * Persisted list of providers. The constructor seeds it with a single CommitMessageProvider,
	 * the same default that migrate1 writes into older documents.
	 */
	private List<IssueProviderWrapper> wrappers = new ArrayList<>();
	
	/**
	 * The client, project key and closed-status ids are transient, per-run state that
	 * onBeforeRelease rebuilds on each run.
	 */
	private transient JiraClient client;
	
	private transient String projectKey;
	
	/**
	 * Raw comma-separated text as typed by the user; acceptedStatuses() parses it.
	 */
	private String acceptedStatuses;
	
	private transient Set<String> closedStatuses;
	
	public ReleaseVersionStep() 
	{
		IssueProviderWrapper wrapper = new IssueProviderWrapper();
		wrapper.setProvider(new CommitMessageProvider());
		wrappers.add(wrapper);
	}
	
	@Editable(name="Issues to Update 'Fix Version/s' Field", order=1000, 
			description="Specify issues whose <i>Fix Version/s</i> field will be updated to reflect this " +
					"released version.")
	public List<IssueProviderWrapper> getWrappers() 
	{
		return wrappers;
	}

	public void setWrappers(List<IssueProviderWrapper> wrappers) 
	{
		this.wrappers = wrappers;
	}

	@Override
	@Editable(order=1200, name="Extra Attributes", description="Optionally specify extra attributes when update " +
			"the \"fix version/s\" field of applicable issues, with one attribute per line. " +
			"For example:<br/><code>reporter=admin<br/>affectsVersions=some_version</code>" +
			"Reference <a href=\"$docroot/Integrating+JIRA+with+QuickBuild\" target=\"_default\">here</a> " +
			"for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes used when update the \"fix version/s\" field of applicable issues.")
	public String getExtraAttributes() 
	{
		return super.getExtraAttributes();
	}
	
	@Editable(order=2000, name="Issues with status", description="Optionally specify the issue status with " +
			"which the issues can be updated. Comma to separate each status. By default, " +
			"the status is: Resolved, Closed, Done.")
	public String getAcceptedStatuses() 
	{
		return acceptedStatuses;
	}

	public void setAcceptedStatuses(String acceptedStatuses) 
	{
		this.acceptedStatuses = acceptedStatuses;
	}

	/**
	 * The defaults are lower-case because the matching in onBeforeRelease lower-cases the server's
	 * status names.
	 */
	private static final Set<String> DEFAULT_STATUSES = ImmutableSet.of("resolved", "closed", "done");
	
	/**
	 * Parses the accepted status text into a set of lower-cased names. For example, " Resolved,
	 * ,QA Done " gives {"resolved", "qa done"}. Null, an empty string, or text with only commas
	 * and blanks all fall back to DEFAULT_STATUSES.
	 */
	private Set<String> acceptedStatuses() 
	{
		String str = getAcceptedStatuses();
		if (Strings.isNullOrEmpty(str))
			return DEFAULT_STATUSES;
		
		Set<String> set = Sets.newHashSet(Splitter.on(',').omitEmptyStrings().trimResults().split(str));
		if (set.isEmpty())
			return DEFAULT_STATUSES;
		
		Set<String> result = Sets.newHashSet();
		for (String each: set) {
			result.add(each.toLowerCase());
		}
		
		return result;
	}
	
	@Override
	protected void onBeforeRelease() 
	{
		client = JiraClient.newInstance();
		
		JiraSetting setting = JiraSetting.get(Context.getConfiguration());
		// An empty project key is not rejected here; releaseVersion raises that error later.
		projectKey = setting.getAssociatedProject();
		
		Set<String> accepted = acceptedStatuses();
		// Matches the server's statuses by lower-cased name and keeps their ids. Accepted names
		// that the server lacks are ignored, so closedStatuses can end up empty.
		RemoteStatus[] statuses = client.getStatuses();
		closedStatuses = Sets.newHashSet();
		for (RemoteStatus each : statuses) {
			if (accepted.contains(each.getName().toLowerCase())) {
				closedStatuses.add(each.getId());
			}
		}
		
		// Called last, once the client, project key and status ids are in place.
		super.onBeforeRelease();
	}

	@Override
	protected void onAfterRelease() 
	{
		// Closes the client before the superclass hook runs.
		JiraClient.closeQuietly(client);
		super.onAfterRelease();
	}
	
	@Override
	protected List<IssueProvider> getProviders() 
	{
		// Unwraps the providers in the same order as the configured wrappers.
		List<IssueProvider> providers = new ArrayList<>();
		for (IssueProviderWrapper wrapper: getWrappers())
			providers.add(wrapper.getProvider());
		
		return providers;
	}

	@Override
	protected void releaseVersion() 
	{
		// commons-lang isEmpty treats both null and "" as missing.
		if (StringUtils.isEmpty(projectKey)) {
			throw new QuickbuildException("At least one project should be defined in configuration " +
					"settings -> JIRA Server.");
		}
		
		if (!client.hasProject(projectKey))
			throw new QuickbuildException("The project key ["+projectKey+"] is not defined in " +
					"JIRA server " + client.getServerUrl());
		
		// The build version is both the version released here and the fix version that updateIssue
		// applies.
		String version = Context.getBuild().getVersion();
		
		Context.getLogger().info("Release version - "+version+" to JIRA project " + projectKey + " ... ");
		client.releaseVersion(projectKey, version);
	}

	@Override
	protected void updateIssue(String key) 
	{
		// Keys belonging to other projects are skipped without logging. Matching issues are
		// updated using the closed-status ids and the inherited attributes field.
		if (JiraHelper.isIssueInProject(key, projectKey)) {
			client.updateFixVersions(key, Context.getBuild().getVersion(), closedStatuses, attributes);
		} 
	}

	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return JiraPlugin.class;
	}
	
	/**
	 * Adds to older stored documents a wrappers element holding one wrapper with a
	 * CommitMessageProvider, and pushes 0 onto the versions stack.
	 */
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		versions.push(0);
		Element wrappersElement = dom.getRootElement().addElement("wrappers");
		Element wrapperElement = wrappersElement.addElement(
				"com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider.IssueProviderWrapper");
		wrapperElement.addElement("provider").addAttribute("class", 
				"com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider.CommitMessageProvider");
	}
	
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Adds an acceptedStatuses element with no text to older stored documents.
		dom.getRootElement().addElement("acceptedStatuses");
	}

	@Override
	protected IssueTracker getIssueTracker() {
		// Returns a new JiraTracker on every call.
		return new JiraTracker();
	}

}
