/*
 * Adds the tf-specific command-line pieces to the shared command type. The server URL, login and
 * workspace switches are read from the repository, and each helper returns this for chaining.
 * getExePath resolves which tf executable to launch.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.plugin.scm.helper.ScmCommand;
import com.welremex.quickbuild.plugin.scm.helper.ScmHelperPlugin;

import org.apache.commons.lang.StringUtils;

public class TfsCommand extends ScmCommand<TfsRepository> {

	public TfsCommand(TfsRepository repository) {
		super(repository);
	}

	public TfsCommand addServerArgument() {
		setValue(String.format("-server:%s", repository.getServerUrl()));
		return this;
	}

	/**
	 * Login is added only when both username and password are non-empty. The second string passed
	 * to setValue is the same switch with the password shown as asterisks.
	 */
	public TfsCommand addLoginArgument() {
		String username = repository.getUsername();
		String password = repository.getPassword();
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password))
			setValue(String.format("-login:%s,%s", username, password), String.format("-login:%s,*****", username));
		return this;
	}

	public TfsCommand addWorkspaceArgument() {
		setValue("-workspace:" + repository.getWorkspaceName());
		return this;
	}

	/**
	 * Test mode uses a fixed path. Otherwise the plugin setting is used, or plain tf resolved from
	 * the system path when the setting is empty.
	 */
	protected String getExePath() {
		if (ScmHelperPlugin.isTestMode()) {
			return "/Users/builder/bin/tf";
		} else {
			String path = TfsPluginSetting.get().getTfExePath();
			if (StringUtils.isEmpty(path))
				return "tf";
			else
				return path;
		}
	}

}
