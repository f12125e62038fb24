/*
 * Runs git for a repository. The executable is a fixed path in test mode and the configured git
 * path otherwise. quiet adds -q only when debug logging is off, so debug runs keep git's progress
 * output.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.scm.helper.ScmCommand;
import com.welremex.quickbuild.plugin.scm.helper.ScmHelperPlugin;

public class GitCommand extends ScmCommand<GitRepository> {

	public GitCommand(GitRepository repository) {
		super(repository);
	}

	@Override
	protected String getExePath() {
		if (ScmHelperPlugin.isTestMode())
			return "/usr/local/git/bin/git";
		else
			return GitRepository.getGitPath();
	}
	
	public GitCommand quiet() {
		if (!Context.getLogger().isDebugEnabled())
			addArgLine("-q");
		return this;
	}

}
