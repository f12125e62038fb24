/*
 * Configuration setting that adds the associated project key to the generic tracker setting and
 * annotates the server URL and issue pattern. The static get methods look it up for a given
 * configuration, or for the current one by default. RedmineCli and the step provider read it
 * through them.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Redmine Server", order=1050, category="Issue Tracker")
public class RedmineSetting extends AbstractTrackerSetting {

	private static final long serialVersionUID = 1L;
	
	private String associatedProject;

	public static RedmineSetting get() {
		return get(Context.getConfiguration());
	}

	/**
	 * A null configuration yields null without a lookup; otherwise the setting found for
	 * RedminePlugin is cast to this type.
	 */
	public static RedmineSetting get(Configuration configuration) {
		if (configuration == null)
			return null;
		return (RedmineSetting) PluginSettingHelper.findConfigurationSetting(RedminePlugin.class, configuration, true);
	}
	
	/**
	 * Inserted into the /projects/<key>/issues.xml path when issues are created.
	 */
	@Editable(order=1000, name="Associated Project Key", description="Specify key of the Redmine project this configuration corresponds to.")
    @Scriptable
	@NotEmpty
    @ScriptApi
	public String getAssociatedProject() {
		return associatedProject;
	}

	public void setAssociatedProject(String associatedProject) {
		this.associatedProject = associatedProject;
	}
	
	@Editable(order=200, name="Server Url", description="Define the Redmine server url. For example: http://redmine.example.com")
    @NotEmpty
    @Scriptable
    @ScriptApi
	@Override
	public String getHost() {
		return super.getHost();
	}

	public RedmineSetting() {
		// The default pattern matches "#" or "bug:" followed by digits, and a lookbehind rejects a
		// match preceded by a colon: #123 and bug:45 are keys, but :#123 is not.
		setIssuePattern("(?<!\\:)(?:#|bug:)\\d+");
	}

	@Editable(order=500, name="Issue Pattern", description="Specify <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html\">pattern</a> of Redmine issue keys in SCM commit message. "
			+ "This pattern will be used by QuickBuild to transform issue keys to links. "
			+ "The default pattern will recognize <i>#123</i> and <i>bug:123</i> as keys while won't recognize <i>:#123</i>.")
	@NotEmpty
	@Scriptable
	@ScriptApi
	@Override
	public String getIssuePattern() {
		return super.getIssuePattern();
	}

}
