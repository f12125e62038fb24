package com.welremex.quickbuild.plugin.scm.github;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * GitHub issue tracker setting of a configuration: server, account, issue pattern and the
 * repository ("owner/name") whose issues the keys refer to.
 */
@Editable(name="GitHub Issues", order=1060, category="Issue Tracker")
public class GitHubSetting extends AbstractTrackerSetting implements IRepositoryIdProvider {

	private static final long serialVersionUID = 1L;
	
	private String repository;

	public static GitHubSetting get() {
		return get(Context.getConfiguration());
	}

	public static GitHubSetting get(Configuration configuration) {
		if (configuration == null)
			return null;
		return (GitHubSetting) PluginSettingHelper.findConfigurationSetting(GitHubPlugin.class, configuration, true);
	}
	
	public GitHubSetting() {
		setHost("https://github.com");
		// "#12" is an issue or pull request key, while "a#12" is not.
		setIssuePattern("(?<![\\w/])#\\d+");
	}

	@Editable(order=200, name="Server Url", description="Define the GitHub server url, for example "
			+ "<i>https://github.com</i>, or url of a GitHub Enterprise server.")
	@NotEmpty
	@Scriptable
	@ScriptApi
	@Override
	public String getHost() {
		return super.getHost();
	}

	@Editable(order=1000, name="Repository", description="Specify the GitHub repository issues belong to, "
			+ "as <i>owner/name</i>.")
	@NotEmpty
	@Scriptable
	@ScriptApi
	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	@Override
	public String generateId() {
		return getRepository();
	}

}
