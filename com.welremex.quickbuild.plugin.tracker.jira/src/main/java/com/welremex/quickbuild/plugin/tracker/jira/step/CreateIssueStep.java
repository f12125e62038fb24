/*
 * Files a JIRA issue from this step's editable fields when the step runs, with the execute
 * condition set by default to AnyPreviousSiblingStepFailed. run() reads the JIRA setting and opens
 * a JiraClient. It parses the extra-attribute text into an option map and puts project, summary
 * and type into it, plus priority, description and assignee when they are non-empty. It then
 * creates the issue and records its key as "created" in the issue actions. The two private static
 * helpers supply the choice lists for the type and priority fields, and each of the three methods
 * that opens a client logs it out in a finally block.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;
import com.welremex.quickbuild.setting.step.executecondition.AnyPreviousSiblingStepFailed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemotePriority;

@Editable(name="Create JIRA Issues", category="Issue Tracker", 
description="This step can be used to create issue in associated JIRA project.")
public class CreateIssueStep extends AbstractIssueStep 
{
	private static final long serialVersionUID = 1L;

	private String issueType;
	
	private String issueSummary;
	
	private String issueDescription;
	
	private String issuePriority;
	
	private String assignee;
	
	public CreateIssueStep() 
	{
		// Users can replace this execute condition; it is only the default.
		setExecuteCondition(new AnyPreviousSiblingStepFailed());
		issueSummary = "Build ${build.getVersion()} failed!";
		// "Bug" and "Major" also appear in the fallback lists of getAvailableTypes and
		// getAvailablePriorities.
		issueType = "Bug";
		issuePriority = "Major";
	}
	
	@Editable(order=1100, description="Specify the issue type")
	@ExpressionProvider("getAvailableTypes")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue type.")
	public String getIssueType() 
	{
		return issueType;
	}

	public void setIssueType(String issueType) 
	{
		this.issueType = issueType;
	}

	@Editable(name="Issue Summary", order=1200, description="Specify the issue summary")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue summary.")
	public String getIssueSummary() 
	{
		return issueSummary;
	}

	public void setIssueSummary(String issueSummary) 
	{
		this.issueSummary = issueSummary;
	}

	@Editable(name="Issue Description", order=1300, description="Optionally specify the issue description")
	@Multiline
	@Scriptable
	@ScriptApi("Get issue description.")
	public String getIssueDescription() 
	{
		return issueDescription;
	}

	public void setIssueDescription(String issueDescription) 
	{
		this.issueDescription = issueDescription;
	}
	
	/**
	 * Optional field: run() adds a "priority" option only when this value is non-empty, so JIRA's
	 * own default applies otherwise.
	 */
	@Editable(name="Issue Priority", order=1400, description="Optionally specify the issue priority")
	@ExpressionProvider("getAvailablePriorities")
	@Scriptable
	@ScriptApi("Get issue priority.")
	public String getIssuePriority() 
	{
		return issuePriority;
	}

	public void setIssuePriority(String issuePriority) 
	{
		this.issuePriority = issuePriority;
	}

	/**
	 * Overridden only to attach this step's editor annotations; the value itself comes unchanged
	 * from the superclass.
	 */
	@Override
	@Editable(order=1600, name="Extra Attributes", 
	description="Optionally specify extra attributes of the issue, with one attribute per line. " +
			"For example:<br/><code>reporter=admin<br/>affectsVersions=some_version</code>" +
			"Reference <a href=\"$docroot/Integrating+QuickBuild+with+JIRA\" target=\"_default\">here</a> " +
			"for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes of the issue.")
	public String getExtraAttributes() 
	{
		return super.getExtraAttributes();
	}

	/**
	 * When this is null or empty, run() sends no "assignee" option at all.
	 */
	@Editable(order=1500, name="Assign to", 
			description="Optionally specify assignee of this issue. If leave empty, the default assignee defined " +
					"in the associated project will be used.")
	@Scriptable
	@ScriptApi("Get the assignee of this issue.")
	public String getAssignee() 
	{
		return assignee;
	}

	public void setAssignee(String assignee) 
	{
		this.assignee = assignee;
	}
	
	/**
	 * Maps each issue type name to itself, keeping the order in which the server returned the
	 * types; a name that repeats becomes one entry. With no JIRA setting it returns an empty map.
	 * An empty type list or a TrackerException both yield the four fixed names instead.
	 */
	private static Map<String, String> getAvailableTypes() 
	{
		Map<String, String> map = new LinkedHashMap<>();
		JiraSetting server = JiraSetting.get(Context.getConfiguration());
		if (server == null)
			return Collections.emptyMap();

		JiraClient client = null;
		try {
			client = JiraClient.newInstance();
			RemoteIssueType[] types = null;
			types = client.getIssueTypesForProject(server.getAssociatedProject(), false);
			if (types.length == 0) {
				map.put("Bug", "Bug");
				map.put("Improvement", "Improvement");
				map.put("New Feature", "New Feature");
				map.put("Task", "Task");
			} else {
				for (RemoteIssueType type : types) {
					map.put(type.getName(), type.getName());
				}
			}
			return map;
		} catch (TrackerException e) {
			map.put("Bug", "Bug");
			map.put("Improvement", "Improvement");
			map.put("New Feature", "New Feature");
			map.put("Task", "Task");
			return map;
		} finally {
			// The client stays null when JiraClient.newInstance() itself threw, so there is no
			// session to log out.
			if (client != null) {
				client.logout();
			}
		}
	}	
	
	/**
	 * Works like getAvailableTypes but with no JIRA setting check. A null or empty priority array,
	 * or a TrackerException, gives the five fixed names.
	 */
	private static Map<String, String> getAvailablePriorities() {
		Map<String, String> map = new LinkedHashMap<>();
		JiraClient client = null;
		try {
			client = JiraClient.newInstance();
			RemotePriority[] priorities = client.getPriorities();
			if (priorities == null || priorities.length == 0) {
				map.put("Blocker", "Blocker");
				map.put("Critical", "Critical");
				map.put("Major", "Major");
				map.put("Minor", "Minor");
				map.put("Trivial", "Trivial");
			} else {
				for (RemotePriority each : priorities) {
					map.put(each.getName(), each.getName());
				}
			}
			return map;
		} catch (TrackerException e) {
			map.put("Blocker", "Blocker");
			map.put("Critical", "Critical");
			map.put("Major", "Major");
			map.put("Minor", "Minor");
			map.put("Trivial", "Trivial");
			
			return map;
		} finally {
			if (client != null) {
				client.logout();
			}
		}
	}
	
	@Override
	public void run() 
	{
		// Fails before any client is opened when no JIRA setting exists, so nothing needs cleaning
		// up.
		JiraSetting server = JiraSetting.get(Context.getConfiguration());
		if (server == null)
			throw new QuickbuildException("JIRA setting is not configured correctly in the configuration. "
					+ "To configure JIRA setting, please go to Configuration settings -> "
					+ "JIRA Server tab panel.");
		
		JiraClient client = null;
		try {
			// onBeforeRun runs before the client exists, so if it throws, the finally block has
			// nothing to log out. onAfterRun is reached only after the issue has been created.
			onBeforeRun();
			
			client = JiraClient.newInstance();
			
			String extraOptions = getExtraAttributes();
			// Extra attributes are parsed first, so the fixed fields put afterwards replace any
			// attribute stored under the same key.
			Map<String, String> options = StringHelper.getOptionsFromDefinition(extraOptions);
			
			options.put("project", server.getAssociatedProject());
			options.put("summary", getIssueSummary());
			options.put("type", getIssueType());
			
			// Axis StringUtils.isEmpty treats null and zero-length strings as empty.
			if (!StringUtils.isEmpty(getIssuePriority()))
				options.put("priority", getIssuePriority());
			
			String description = getIssueDescription();
			if (!StringUtils.isEmpty(description))
				options.put("description", description);
			
			String assignee = getAssignee();
			if (!StringUtils.isEmpty(assignee)) {
				options.put("assignee", assignee);
			}
			 
			RemoteIssue issue = client.createIssue(options); 
			// Adds an entry such as key PROJ-12 mapped to "created" to the step's issue actions.
			this.getIssueActions().put(issue.getKey(), "created");
			Context.getLogger().info("The issue ["+issue.getKey()+"] created successfully.");
			
			onAfterRun();
		} finally {
			// Logs out whether or not issue creation threw.
			if(client != null)
				client.logout();
		}
	}

	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() 
	{
		return JiraPlugin.class;
	}

}
