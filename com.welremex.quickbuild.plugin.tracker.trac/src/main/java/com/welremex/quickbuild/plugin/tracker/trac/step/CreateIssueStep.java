/*
 * A build step whose editable properties hold the Trac ticket type, summary, description, priority
 * and extra attributes. The choices for type and priority come from getAvailableTypes and
 * getAvailablePriorities, which ask the configured Trac server. run merges the properties into one
 * attribute map, calls TracClient.createIssue and logs the new id, between onBeforeRun and
 * onAfterRun.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Creates one Trac ticket per run and records its id under the action "create" in the issue
 * actions. Summary and type are required; description, priority and extra attributes are optional.
 */
@Editable(name="Create Trac Ticket", category="Issue Tracker", description="This step create a Trac ticket based on your step condition")
public class CreateIssueStep extends AbstractIssueStep {

	private static final long serialVersionUID = 1L;

	private String issueType;
	
	private String summary;
	
	private String description;
	
	private String priority;
	    
	@Editable(name="Ticket Type", order=1100, description="Specify the ticket type")
	@ExpressionProvider("getAvailableTypes")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get ticket type.")
	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	@Editable(name="Ticket Summary", order=1200, description="Specify the issue summary")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue summary.")
	public String getSummary() {
		return summary;
	}

	public void setSummary(String issueSummary) {
		this.summary = issueSummary;
	}

	@Editable(name="Ticket Description", order=1300, description="Optionally specify the issue description")
	@Multiline
	@Scriptable
	@ScriptApi("Get issue description.")
	public String getDescription() {
		return description;
	}

	public void setDescription(String issueDescription) {
		this.description = issueDescription;
	}

	@Editable(name="Ticket Priority", order=1400, description="Optionally specify the issue priority")
	@ExpressionProvider("getAvailablePriorities")
	@Scriptable
	@ScriptApi("Get issue priority.")
	public String getPriority() {
		return priority;
	}

	public void setPriority(String issuePriority) {
		this.priority = issuePriority;
	}

	@Editable(order=1600, name="Extra Attributes", description=""
			+ "Optionally specify extra attributes of the ticket, "
			+ "with one attribute per line. For example:<br/><code>"
			+ "owner=admin<br/>"
			+ "version=some_version</code>"
			+ "<strong>NOTE:</strong> Attributes specified here should have been "
			+ "defined by your Trac administrator.<br/>"
			+ "Reference <a href=\"$docroot/Integrating+with+Trac\" target=\"_default\">here</a> "
			+ "for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra command options which will be used create the issue.")
	@Override
	public String getExtraAttributes() {
		// Overridden only to give the inherited extra attributes this step's label, help text and
		// script annotations; the value is the superclass's.
		return super.getExtraAttributes();
	}
	
	@SuppressWarnings("unused")
	private static Map<String, String> getAvailableTypes() {
		// Without an applicable Trac setting the editor gets no choices and no client is created.
		if (!TracSetting.isApplicable()) {
			return Collections.emptyMap();
		}
		TracClient client = TracClient.newInstance();
		String[] types = client.getAllTypes();
		// Each type is both key and value; LinkedHashMap keeps the server's order, and a repeated
		// name gives one entry.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String each : types) {
			map.put(each, each);
		}
		return map;
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getAvailablePriorities() {
		// Same checks and map shape as getAvailableTypes, filled with the server's priorities.
		if (!TracSetting.isApplicable()) {
			return Collections.emptyMap();
		}
		TracClient client = TracClient.newInstance();
		String[] types = client.getAllPriorities();
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String each : types) {
			map.put(each, each);
		}
		return map;
	}

	@Override
	public void run() {
		// Called before the attributes are read or the ticket is created.
		onBeforeRun();
		// Parses the extra attributes text, one attribute per line such as owner=admin, into the
		// map sent along with type and priority.
		Map<String, String> map = StringHelper.getOptionsFromDefinition(getExtraAttributes());
		// Type and priority are put after the extra attributes are parsed, so they replace any
		// type or priority line given there; an empty priority keeps the extra attribute's. For
		// example, "type=task" with Ticket Type "defect" sends "defect".
		map.put("type", getIssueType());
		if (getPriority() != null && getPriority().length() > 0)
			map.put("priority", getPriority());
		TracClient client = TracClient.newInstance();
		// Summary and description go as their own arguments, not as map entries; the returned id
		// is used for the record and the log.
		Integer id = client.createIssue(getSummary(), getDescription(), map);
		// Keyed by the id as text, so ticket 42 is stored as "42" -> "create".
		getIssueActions().put(String.valueOf(id), "create");
		// For id 42 and summary 'Build broke' this logs 'Ticket #42[Build broke] created! '.
		Context.getLogger().info("Ticket #" + id + "[" + getSummary() + "] created! ");
		// Reached only if createIssue returns without throwing.
		onAfterRun();
	}

	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return TracPlugin.class;
	}

}
