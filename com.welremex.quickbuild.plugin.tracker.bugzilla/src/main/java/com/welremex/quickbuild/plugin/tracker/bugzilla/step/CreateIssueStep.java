/*
 * Build step that creates one Bugzilla bug. Its fields are edited in the step form, with fixed
 * choice lists for system, hardware, severity and priority. Between the base class's before and
 * after hooks, run turns these fields and the free-form extra attributes into one field map, logs
 * in and creates the bug. It then logs the bug number and records it as a create action.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.step;

import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaPlugin;
import com.welremex.quickbuild.plugin.tracker.bugzilla.client.BugzillaClient;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Create Bugzilla Issue", category = "Issue Tracker", description="This step creates a bug/issue in defined Bugzilla server") 
public class CreateIssueStep extends AbstractIssueStep {

	private static final long serialVersionUID = 1L;
	
	private String product;
	
	private String component;
	
	private String summary;
	
	private String issueDescription;
	
	private String opsys;
	
	private String hardware;
	
	private String severity;
	
	private String priority;
	
	/**
	 * Sent as unspecified when empty.
	 */
	private String version;
	
	@Editable(name="Summary", order=1000)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue summary")
	public String getSummary() {
		return summary;
	}

	@Editable(name="Product", order=1100)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue product")
	public String getProduct() {
		return product;
	}

	@Editable(name="Component", order=1200)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue component")
	public String getComponent() {
		return component;
	}

	/**
	 * The choices come from getAvailableOS, which this field's ExpressionProvider annotation
	 * names.
	 */
	@Editable(name="Operation System", order=1300)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue operation system")
	@ExpressionProvider(value="getAvailableOS")
	public String getOpsys() {
		return opsys;
	}

	@Editable(name="Hardware", order=1400)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue hardware")
	@ExpressionProvider(value="getAvailableHardware")
	public String getHardware() {
		return hardware;
	}

	@Editable(name="Severity", order=1500)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue severity")
	@ExpressionProvider(value="getAvailableSeverity")
	public String getSeverity() {
		return severity;
	}

	@Editable(name="Priority", order=1600)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get issue priority")
	@ExpressionProvider(value="getAvailablePriority")
	public String getPriority() {
		return priority;
	}

	@Editable(name="Version", order=1700)
	@Scriptable
	@ScriptApi("Get issue target version")
	public String getVersion() {
		return version;
	}

	@Editable(name="Description", order=1800)
	@Multiline
	@Scriptable
	@ScriptApi("get issue description")
	public String getIssueDescription() {
		return issueDescription;
	}

	/**
	 * Overridden only to give the extra attributes their label, help text, multiline editing and
	 * script access.
	 */
	@Override
	@Editable(order=1600, name="Extra Attributes", description="Specify extra attributes of the bug, with one attribute per line. For example:<br/>"
			+ "<code>field_1=value1"
			+ "<br/>"
			+ "field2=value2</code>"
			+ "Consult your Bugzilla administrator for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes which will be used to create bug.")
	public String getExtraAttributes() {
		return super.getExtraAttributes();
	}	
	
	public void setProduct(String product) {
		this.product = product;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setIssueDescription(String description) {
		this.issueDescription = description;
	}

	public void setOpsys(String opsys) {
		this.opsys = opsys;
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setVersion(String issueVersion) {
		this.version = issueVersion;
	}

	@Override
	public void run() {
		// The before hook runs first. The after hook runs only when the bug was created, since any
		// failure below throws first.
		onBeforeRun();
		BugzillaClient client = BugzillaClient.newInstance();
		
		String extraOptions = getExtraAttributes();
		// Extra attributes are parsed first and copied into a mutable map, so the fixed fields put
		// below replace any extra attribute with the same name. For example, priority=P1 in the
		// extras is overwritten by the Priority field.
		Map<String, String> map = Maps.newHashMap(StringHelper.getOptionsFromDefinition(extraOptions));
		map.put("product", getProduct());
		map.put("component", getComponent());
		map.put("summary", getSummary());
		// The form's system and hardware are sent under the keys op_sys and platform.
		map.put("op_sys", getOpsys());
		map.put("platform", getHardware());
		map.put("severity", getSeverity());
		map.put("priority", getPriority());
		
		String version = getVersion();
		// An empty version is sent as unspecified rather than left out.
		if (StringUtils.isEmpty(version))
			version = "unspecified";
		map.put("version", version);
		
		String description = getIssueDescription();
		// A null description becomes an empty string, so the map never carries null for it.
		if (StringUtils.isEmpty(description))
			description = "";
		map.put("description", description);
		
		// Login happens on the same client instance that then creates the bug.
		client.login();
		Integer bugId = client.createIssue(map);
		// A null id is treated as failure and aborts the step, with the summary in the message.
		if (bugId == null)
			throw new QuickbuildException("Create issue [" + getSummary() + "] failed!");
		
		Context.getLogger().info("Issue #" + bugId + " created successfully.");
		// The issue is recorded by its number as a string, mapped to the action create.
		getIssueActions().put(String.valueOf(bugId), "create");
		
		onAfterRun();		
	}
	
	private static Map<String, String> toProviderMap(String[] array) {
		// A LinkedHashMap keeps the choices in array order, and each entry uses the same string as
		// key and value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String each : array) {
			map.put(each, each);
		}
		return map;
	}

	private static Map<String, String> getAvailableOS() {
		// Referenced by name from the Operation System field's ExpressionProvider, as the three
		// lists below are from their own fields.
		return toProviderMap(new String[] {"All", "Windows", "Linux", "Mac OS", "Other"});
	}
	
	private static Map<String, String> getAvailableHardware() {
		return toProviderMap(new String[] {"All", "PC", "Macintosh", "Other"});
	}

	private static Map<String, String> getAvailablePriority() {
		return toProviderMap(new String[] {"P1", "P2", "P3", "P4", "P5"});
	}
	private static Map<String, String> getAvailableSeverity() {
		return toProviderMap(new String[] {"blocker", "critical", "major", "normal", "minor", "trivial", "enhancement"});
	}

	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		// Links the step to the Bugzilla plugin.
		return BugzillaPlugin.class;
	}
}
