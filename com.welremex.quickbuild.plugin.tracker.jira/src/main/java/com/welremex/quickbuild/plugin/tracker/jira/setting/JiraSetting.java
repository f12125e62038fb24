/*
 * Holds one configuration's JIRA server setting and exposes it to scripts. The constructors seed
 * the issue key pattern and normalize the host. The static get finds the setting for a
 * configuration through the plugin settings helper. Every script-facing version method ends in one
 * private helper. That helper opens a fresh client, asks it for the versions of the associated
 * project key, keeps the unreleased ones that pass an optional regular expression and closes the
 * client before returning. getNextUnreleasedVersion builds on that list and picks its first entry.
 */
package com.welremex.quickbuild.plugin.tracker.jira.setting;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.swift.common.soap.jira.RemoteVersion;

/**
 * Per-configuration JIRA server setting: host, associated project, issue key pattern and issue tab
 * columns. It also offers script access to the project's unreleased versions.
 */
@Editable(name="JIRA Server", order=1000, category="Issue Tracker")
public class JiraSetting extends AbstractTrackerSetting {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Project key that every version method below hands straight to the client's getVersions.
	 */
	private String associatedProject;
	
	/**
	 * Comma-separated column names for the issue tab; per the editor description, an empty value
	 * falls back to the default columns.
	 */
	private String displayColumns;
	
	public JiraSetting() {
		// Default pattern: two or more capital letters, a hyphen, then digits. AB-123 matches,
		// while A-123 and AB123 do not.
		setIssuePattern("([A-Z][A-Z]+)-\\d+");
	}
	
	/**
	 * Calls the no-argument constructor first so the default issue pattern is set, then stores the
	 * host in normalized form; user and password are kept as given.
	 */
	public JiraSetting(String host, String user, String password) {
		this();
		setHost(StringHelper.normalizeUrl(host));
		setUser(user);
		setPassword(password);
	}

	/**
	 * A null configuration yields null instead of a lookup.
	 */
	public static JiraSetting get(Configuration configuration) {
		if (configuration == null)
			return null;
		
        // The cast assumes the helper returns the JiraPlugin setting as a JiraSetting; any other
        // type would raise ClassCastException here.
        return (JiraSetting) PluginSettingHelper
        			.findConfigurationSetting(JiraPlugin.class, configuration, true);
	}
	
	@Editable(order=1000, name="Associated Project Key", description="Specify key of the JIRA project this configuration "
			+ "corresponds to. This property will be used when:<ul class='square'>"
			+ "<li>Use first unreleased version in JIRA as build version.</li>"
			+ "<li>Release current build version into JIRA.</li>"
			+ "<li>Associate issues with released versions via 'fix version/s' field.</li></ul>"
	)
	@Scriptable
	@ScriptApi
	@NotEmpty
	public String getAssociatedProject() {
		return associatedProject;
	}

	public void setAssociatedProject(String associatedProject) {
		this.associatedProject = associatedProject;
	}

	/**
	 * Overridden only to attach editor, validation and script annotations; the value itself is
	 * still stored by the superclass.
	 */
	@Editable(order=200, name="Server Url", description="Define the Jira server url. For example: http://jira.example.com")
	@NotEmpty
	@Scriptable
	@ScriptApi
	@Override
	public String getHost() {
		return super.getHost();
	}

	/**
	 * Same reason as getHost: the override adds annotations and leaves storage, including the
	 * constructor's default, to the superclass.
	 */
	@Editable(order=500, name="Issue Pattern", description="Specify "
			+ "<a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">"
			+ "pattern</a> of JIRA issue keys in SCM commit message. This pattern will be used by QuickBuild to transform issue keys "
			+ "into issue links, and can normally be determined by suffixing the <a target=\"_blank\" "
			+ "href=\"http://confluence.atlassian.com/display/JIRA/Configuring+Project+Keys\">JIRA project key "
			+ "pattern</a> with <i>-\\d+</i>. For example, if the JIRA project key pattern is defined as ([A-Z]{2}[0-9]{2}), the issue pattern can then "
			+ "be specified as <i>([A-Z]{2}[0-9]{2})-\\d+</i>. If default pattern is used, <i>A-123</i> and <i>AB123</i> will not be recognized as issue "
			+ "keys, while <i>AB-123</i> will."
			+ "<br><b>NOTE:</b> Word boundary (\\b) will be automatically added before and after this specified issue pattern "
			+ "when matching issue keys.")
	@NotEmpty
	@Scriptable
	@ScriptApi
	@Override
	public String getIssuePattern() {
		return super.getIssuePattern();
	}
	
	@Editable(order=1200, name="Columns on Issue tab", description="Specify which columns you want "
			+ "to display on issue tab. Leave empty to use default. Comma to separate columns, for example, "
			+ "<code>Key, Summary, Issue Type, Resolution</code>"
			+ "Valid columns including:"
			+ " Key, Summary, Issue Type, Status, Priority, Resolution, Assignee, Reporter, Modifications."
			+ "You may also use custom field name or id to display custom field column.")
	public String getDisplayColumns() {
		return displayColumns;
	}

	public void setDisplayColumns(String displayColumns) {
		this.displayColumns = displayColumns;
	}
	
	/**
	 * Returns the names of unreleased versions of projectKey in the order JIRA returns them. A
	 * null or empty pattern keeps them all. An invalid pattern throws PatternSyntaxException.
	 * Client errors propagate, and the client is still closed.
	 */
	private static List<String> getUnreleasedVersions(String projectKey, String pattern) {
        List<String> unreleased = new ArrayList<String>();

        // Declared outside the try so the finally block can reach it; if newInstance throws,
        // client is still null, and that null is what gets passed to closeQuietly.
        JiraClient client = null;
        try {
        	client = JiraClient.newInstance();
        	RemoteVersion[] versions = client.getVersions(projectKey);
        	
        	// Compiled once before the loop instead of once per version, so a syntax error
        	// surfaces before any version is examined.
        	Pattern pVersion = null;
        	if (!StringUtils.isEmpty(pattern))
        		pVersion = Pattern.compile(pattern);
        	
        	for (RemoteVersion each : versions) {
        		// Released versions are dropped whatever the pattern, so the pattern can only
        		// narrow the unreleased set, never add to it.
        		if (!each.isReleased()) {
        			if (pVersion == null)
        				unreleased.add(each.getName());
        			else {
        				Matcher m = pVersion.matcher(each.getName());
        				// Uses find, so a partial match is enough, e.g. pattern "1\." keeps both
        				// "1.2" and "11.0".
        				if (m.find())
        					unreleased.add(each.getName());
        			}
        		}
        	}
        	
        	// Returning from inside the try still runs the finally block, so the client is closed
        	// on success too.
        	return unreleased;
        } finally {
        	JiraClient.closeQuietly(client);
        }
	}
	
	@ScriptApi("Get unreleased versions of associated project from JIRA.")
	public List<String> getUnreleasedVersions() {
		// Uses the associated project key and applies no version filter.
		return getUnreleasedVersions(getAssociatedProject(), null);
	}
	
	@ScriptApi("Use <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">"
			+ "Java regular expression</a> to"
			+ "match the unreleased versions of associated project from JIRA.")
	public List<String> getUnreleasedVersions(String versionPattern) {
		// Passing null here gives the same result as the no-argument overload.
		return getUnreleasedVersions(getAssociatedProject(), versionPattern);
	}
	
	@ScriptApi("Get next unreleased version of associated project from JIRA.")
	public String getNextUnreleasedVersion() {
		// A null pattern makes every unreleased version eligible, so this yields the first
		// unreleased version of the associated project.
		return getNextUnreleasedVersion(null);
	}
	
	@ScriptApi("Use <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">"
			+ "Java regular expression</a> to match next unreleased version of associated project from JIRA.")
	public String getNextUnreleasedVersion(String versionPattern) {
		// Takes the first unreleased version as JIRA orders them. Throws when nothing matches
		// instead of returning null.
		List<String> unreleased = getUnreleasedVersions(versionPattern);
		if (unreleased.isEmpty()) {
			throw new QuickbuildException("Unable to find any unreleased version matching specified pattern. "
					+ "You may need define at least one unreleased version in your JIRA instance.");
		}
		
		// Example: if JIRA returns 2.0 released and then 2.1 and 3.0 unreleased, the list is [2.1,
		// 3.0] and this returns 2.1; with pattern ^3 the list is [3.0] and 3.0 is returned.
		return unreleased.get(0);
	}
}
