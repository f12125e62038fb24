/*
 * Per-configuration TeamForge server setting. It adds a required project id to the shared tracker
 * settings and sets the default issue pattern to artifact keys. The static lookups return the
 * CTFPlugin setting for a configuration; the no-argument form uses the current context
 * configuration.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFPlugin;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="TeamForge Server", order=1200, category="Issue Tracker")
@ScriptApi
public class TeamForgeSetting extends AbstractTrackerSetting {

	private static final long serialVersionUID = 1L;
	
	private String projectId;
	
	public TeamForgeSetting() {
		// The default pattern matches "artf" followed by one or more digits, for example artf1234.
		setIssuePattern("artf\\d+");
	}

	@Editable(order=1000, name="Associated Project Id", description="Specify the project id this configuration corresponds to.")
	@Scriptable
	@NotEmpty
	@ScriptApi("Get the associated project id.")
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	public static TeamForgeSetting get() {
		return get(Context.getConfiguration());
	}
	
	public static TeamForgeSetting get(Configuration configuration) {
		// Returns null when there is no configuration; TeamForgeReportPanel treats null as a
		// missing setting.
		if (configuration == null)
			return null;
		return (TeamForgeSetting) PluginSettingHelper.findConfigurationSetting(CTFPlugin.class, configuration, true);		
	}

}
