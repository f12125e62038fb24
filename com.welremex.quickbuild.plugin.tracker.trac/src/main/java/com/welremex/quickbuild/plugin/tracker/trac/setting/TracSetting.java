/*
 * Holds the settings for a Trac server attached to a configuration, plus script-callable helpers.
 * Static get finds the setting that applies to a configuration, and isApplicable checks the
 * current one. The getter overrides only add editing and scripting metadata. The milestone helpers
 * fetch unreleased milestones through TracClient, filter them with an optional regex and take the
 * first match as the next milestone.
 */
package com.welremex.quickbuild.plugin.tracker.trac.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Contains Trac connect information and other related information.
 */
@Editable(name="Trac Server", order=1010, category="Issue Tracker")
public class TracSetting extends AbstractTrackerSetting {

	private static final long serialVersionUID = 1L;

    public TracSetting() {
		// Both constructors set the same default pattern: #N or ticket:N, unless the match would
		// start right after a colon. For example, "fixes #42" yields #42 and "see ticket:7" yields
		// ticket:7, while "a:#42" yields nothing.
		setIssuePattern("(?<!\\:)(?:#|ticket:)\\d+");
	}
	
	public TracSetting(String host, String user, String password) {
		setHost(host);
		setUser(user);
		setPassword(password);
		setIssuePattern("(?<!\\:)(?:#|ticket:)\\d+");
	}
	
	/**
	 * Get trac setting applicable to specified configuration.
	 * 
	 * @param configuration
	 *            configuration of the trac setting
	 * @return
	 *			matched trac setting, null if no trac setting applicable to
	 * 			the configuration
	 */
	public static TracSetting get(Configuration configuration) {
	    // A null configuration returns null before the plugin lookup, so isApplicable gives false
	    // instead of failing.
	    if (configuration == null)
	        return null;
	    
		return (TracSetting) PluginSettingHelper.findConfigurationSetting(TracPlugin.class, configuration, true);
	}
	
	public static boolean isApplicable() {
		return get(Context.getConfiguration()) != null;
	}

	@Editable(order=200, name="Trac Project Url", description="Specify the Trac url corresponding " +
	        "to current configuration. For example: http://trac-server/myproject.")
	@NotEmpty
	@Scriptable
	@ScriptApi
    @Override
	public String getHost() {
		return super.getHost();
	}

	@Editable(name="Trac Ticket Pattern", order=1100, description="Specify " +
    		"<a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">pattern</a> " +
    		"of Trac ticket keys in SCM commit message. This pattern will be used by QuickBuild to transform " +
    		"ticket keys into ticket links. If the default pattern is used, <i>#123</i> and <i>ticket:123</i> " +
    		"will be recognized as ticket keys while <i>:#123</i> will not.")
	@NotEmpty
	@Scriptable
	@ScriptApi
	@Override
	public String getIssuePattern() {
		return super.getIssuePattern();
	}
	
	public String getIssueUrlPattern() {
		// Appends /ticket/$KEY to the host after StringHelper.normalizeUrl and leaves $KEY as a
		// placeholder.
		return StringHelper.normalizeUrl(getHost()) + "/ticket/$KEY";
	}
	
	@ScriptApi("Get all unreleased milestones from Trac.")
	public List<String> getUnreleasedMilestones() {
		return getUnreleasedMilestones(null);
	}
	
	@ScriptApi("Use <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">Java " +
		"regular expression</a> to match the unreleased milestones from Trac.")
	public List<String> getUnreleasedMilestones(String pattern) {
		TracClient client = TracClient.newInstance();
		
		List<String> unreleased = client.getUnreleasedMilestones();
		
		// A null or empty pattern returns the client's list itself, unfiltered.
		if (StringUtils.isEmpty(pattern))
			return unreleased;
		
		// An invalid pattern throws PatternSyntaxException here. Because find() matches anywhere
		// in the name, pattern 1\. keeps both 1.2 and 2.1.0, while ^1\. keeps only 1.2. The
		// client's order is kept.
		Pattern pVersion = Pattern.compile(pattern);
		List<String> result = new ArrayList<>();
		for (String each: unreleased) {
			Matcher m = pVersion.matcher(each);
			if (m.find())
				result.add(each);
		}

		return result;
	}

	@ScriptApi("Get next unreleased milestone from Trac.")
	public String getNextUnreleasedMilestone() {
		return getNextUnreleasedMilestone(null);
	}
	
	@ScriptApi("Use <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">Java " +
		"regular expression</a> to match next unreleased milestone from Trac.")
	public String getNextUnreleasedMilestone(String pattern) {
		// Takes the first filtered milestone in the order TracClient returned. With no match, or
		// no unreleased milestones at all, it throws instead of returning null.
		List<String> unreleased = getUnreleasedMilestones(pattern);
		if (unreleased.isEmpty()) {
			throw new QuickbuildException("Unable to find unreleased milestone matching specified pattern.");
		} else {
			return unreleased.get(0);
		}
	}
}
