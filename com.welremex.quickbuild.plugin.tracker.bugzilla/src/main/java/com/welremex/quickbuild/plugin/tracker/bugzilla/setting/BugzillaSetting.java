/*
 * Holds the Bugzilla server connection and the regular expression that finds bug keys in commit
 * messages. Callers read it per configuration through get, and isApplicable is true only when such
 * a setting is found.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaPlugin;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name = "Bugzilla Server", order = 1030, category = "Issue Tracker")
public class BugzillaSetting extends AbstractTrackerSetting {

	private static final long serialVersionUID = 1L;

	private String issuePattern;
	
	public BugzillaSetting() {
		// The default matches a # or bug: followed by digits, as long as it is not preceded by a
		// colon. So #123 and bug:123 match, while in :#123 the colon blocks the match.
		issuePattern = "(?<!\\:)(?:#|bug:)\\d+";
	}

	public BugzillaSetting(String host, String user, String password) {
		// Calls the no-argument constructor first, so the default pattern is set before the
		// credentials.
		this();
		setHost(host);
		setUser(user);
		setPassword(password);
	}

	@Override
	@Editable(name = "Bugzilla server url", order=100, description="Specify Bugzilla server url. For example:"
			+ " <i>http://bugzilla.example.com</i>")
	@NotEmpty
	@Scriptable
	public String getHost() {
		// Overridden only to attach the server URL label, the required check and script access.
		return super.getHost();
	}

	public static BugzillaSetting get(Configuration configuration) {
		// A null configuration gives null, so isApplicable returns false for it.
		if (configuration == null)
			return null;
		return (BugzillaSetting) PluginSettingHelper.findConfigurationSetting(BugzillaPlugin.class, configuration, true);
	}

	public static boolean isApplicable(Configuration c) {
		return get(c) != null;
	}

	@Editable(name = "Issue Pattern", order = 1100, description = "Specify <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">pattern</a>"
					+ " of Bugzilla bug keys in SCM commit message. This pattern will be used by QuickBuild to transform"
					+ " bug keys to bug links. The default pattern will recognize <i>#123</i> and <i>bug:123</i> as bug"
					+ " keys while won't recognize <i>:#123</i>.")
	@NotEmpty
	@Scriptable
	@ScriptApi
	public String getIssuePattern() {
		return issuePattern;
	}
	
	public void setIssuePattern(String issuePattern) {
		this.issuePattern = issuePattern;
	}

}
