/*
 * Creates one TeamForge artifact in the project named by the global TeamForge setting. run reads
 * the setting, turns the Extra Attributes text into a field map, opens a CollabNetApp client, and
 * calls createArtifact with the step's tracker, title, description, status, priority and assignee.
 * It then records the new key as "created" in the issue actions, and the client is closed whether
 * or not creation succeeded. The bean properties are editor fields that start from the
 * constructor's defaults, and getAvailableTrackerNames fills the tracker name choices by asking
 * the server for the project's trackers.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step;

import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFPlugin;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFIssue;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFProject;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.setting.step.executecondition.AnyPreviousSiblingStepFailed;

import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Create new issue (artifact) into associated CollabNet TeamForge project.
 */
@Editable(name="Create TeamForge Artifact", category="Issue Tracker", 
		description="This step can be used to create artifact in associated CollabNet TeamForge project.")
@ScriptApi("The step can be used to create an artifact in associated TeamForge project.")
public class CreateArtifactStep extends AbstractIssueStep {

	private static final long serialVersionUID = 1L;
	
	private String artifactTitle;
	
	private String artifactDescription;
	
	private String trackerName;
	
	private String artifactStatus;
	
	/**
	 * Passed unchanged to createArtifact; new steps start at 3.
	 */
	private int artifactPriority = 3;
	
	private String assignedTo;

	public CreateArtifactStep() {
		// The constructor only sets starting values: new steps get AnyPreviousSiblingStepFailed as
		// their execute condition, and the title, tracker and status defaults below.
		setExecuteCondition(new AnyPreviousSiblingStepFailed());
		
		// The default title contains ${build.getVersion()}; the getter returns this text as
		// stored, and this class does no substitution of its own.
		this.artifactTitle = "Build ${build.getVersion()} failed!";
		this.trackerName = "Defects";
		this.artifactStatus = "Open";		
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return CTFPlugin.class;
	}

	@Override
	public void run() {
		// The setting is checked first, so a missing configuration fails the step before
		// onBeforeRun is called or any connection is opened.
		TeamForgeSetting setting = TeamForgeSetting.get();
		if (setting == null) {
			throw new QuickbuildException("TeamForge setting is not configured properly in the configuration. To configure TeamForge setting, please " +
					"go to Configuration settings -> TeamForge Server tab panel.");
		}
		
		// Extra Attributes are parsed before the client exists, so a failure here also leaves no
		// connection open; the resulting map reaches createArtifact as additional fields.
		String extraOptions = getExtraAttributes();
		Map<String, String> fields = StringHelper.getOptionsFromDefinition(extraOptions);
		
		// Declared outside the try so the finally block can reach it; it is still null there when
		// onBeforeRun or the CollabNetApp constructor throws.
		CollabNetApp app = null;
		try {
			// onBeforeRun sits inside the try so the client is closed even if a later step fails;
			// onAfterRun is only reached after the artifact was created and recorded.
			onBeforeRun();
			app = new CollabNetApp(setting);
			// The target project always comes from the setting, not from the step; only the
			// tracker inside it is chosen here.
			CTFIssue issue = app.createArtifact(
																	setting.getProjectId(), 
																	getTrackerName(), 
																	getArtifactTitle(),
																	getArtifactDescription(), 
																	getArtifactStatus(), 
																	getArtifactPriority(),
																	getAssignedTo(),
																	fields);
			
			// Recording happens before logging and onAfterRun; if createArtifact throws, no key is
			// recorded.
			getIssueActions().put(issue.getIssueKey(), "created");
			Context.getLogger().info("Artifact: " + issue.getIssueKey() + " created successfully.");
			onAfterRun();
		} finally {
			CollabNetApp.closeQuietly(app);
		}
	}

	@Editable(name="Artifact Title", order=1100, description="Specify the issue/artifact title")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get artifact title.")
	public String getArtifactTitle() {
		return artifactTitle;
	}

	public void setArtifactTitle(String issueTitle) {
		this.artifactTitle = issueTitle;
	}
	
	@Editable(name="Artifact Description", order=1200, 
			description="Optionally specify the artifact description, leave empty if it is same as title")
	@Multiline
	@Scriptable
	@ScriptApi("Get artifact description.")
	public String getArtifactDescription() {
		// run passes this value on unchanged, so an unset description reaches createArtifact as
		// is.
		return artifactDescription;
	}

	public void setArtifactDescription(String issueDescription) {
		this.artifactDescription = issueDescription;
	}

	@Editable(name="Tracker Name", order=1300, 
			description="Specify the tracker name which you want to create the artifact to, for example, Defects; " +
					"Stories; etc.")
	@NotEmpty
	@ExpressionProvider("getAvailableTrackerNames")
	@Scriptable
	@ScriptApi("Get the tracker name")
	public String getTrackerName() {
		return trackerName;
	}

	public void setTrackerName(String trackerName) {
		this.trackerName = trackerName;
	}

	@Editable(name="Artifact Status", order=1400, description="Specify the status of the artifact")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get the artifact status")
	public String getArtifactStatus() {
		return artifactStatus;
	}

	public void setArtifactStatus(String issueStatus) {
		this.artifactStatus = issueStatus;
	}
	
	@Editable(name="Artifact Priority", order=1500, description="Specify the priority of this artifact")
	@Scriptable
	@ScriptApi("Get the artifact priority")
	public int getArtifactPriority() {
		return artifactPriority;
	}

	public void setArtifactPriority(int issuePriority) {
		this.artifactPriority = issuePriority;
	}

	@Editable(name="Assigned To", order=1600, 
			description="Specify the user name this artifact should be assigned to")
	@Scriptable
	@ScriptApi("Get the user name this artifact should be assigned to")
	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}
	
	@Override
	@Editable(order=2000, name="Extra Attributes", description="Optionally specify extra attributes "
			+ "of the artifact, with one attribute per line. For example:<br/>"
			+ "<code>customer=some_customer</code>" 
			+ "Valid attributes include:<br/>"
			+ "<ul>"
			+ "\t<li>group: specify the group</li>"
			+ "\t<li>category: specify the category</li>"
			+ "\t<li>customer: specify the customer</li>"
			+ "\t<li>estimatedEffort: specify the estimated effort in hours</li>"
			+ "\t<li>remainingEffort: specify the remaining effort in hours</li>"
			+ "\t<li>autosumming: specify whether auto summing the effort or not, true or false</li>"
			+ "\t<li>releaseId: specify the release id</li>"
			+ "\t<li>planningFolder: specify the planning folder id</li>"
			+ "</ul><br/>"
			+ "If you want to specify the flex fields, please add <i>flex:</i> as the prefix before the flex field name,"
			+ "for example, to specify flex field <i>My Custom Field</i>, you may input as the following:"
			+ "<code>flex:My Custom Field=Hello, custom field</code>."
			+ "<b>Note:</b> for custom field, only String type field is supported.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes of the issue.")
	public String getExtraAttributes() {
		// Delegates to the base class; the override exists only to attach this step's editor and
		// script metadata.
		return super.getExtraAttributes();
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getAvailableTrackerNames() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		Map<String, String> map = Maps.newLinkedHashMap(); 
		if (setting == null) {
			 return map;
		}
		
		CollabNetApp app = null;
		try {
			app = new CollabNetApp(setting);
			CTFProject project = app.getProjectById(setting.getProjectId());
			if (project == null) {
				return map;
			}
			List<String> list = project.getTrackerNames();
			// Each name is both key and value; the LinkedHashMap keeps the server's order, and a
			// repeated name collapses into one entry.
			for (String each : list) {
				map.put(each, each);
			}
			return map;
		} finally {
			CollabNetApp.closeQuietly(app);
		}
		
	}

	
}
