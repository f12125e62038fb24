/*
 * Builds repo commands for a repository. The executable comes from the repository's repo path, or
 * from a fixed path when the helper plugin is in test mode. quiet appends --quiet unless debug
 * logging is enabled.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.scm.helper.ScmCommand;
import com.welremex.quickbuild.plugin.scm.helper.ScmHelperPlugin;

public class RepoCommand extends ScmCommand<RepoRepository> {
	public RepoCommand(RepoRepository repository) {
		super(repository);
	}

	protected String getExePath() {
		if (ScmHelperPlugin.isTestMode()) {
			return "/Users/builder/bin/repo2";
		} else {
			return repository.getRepoPath();
		}
	}

    public RepoCommand quiet() {
        if (!Context.getLogger().isDebugEnabled())
            addArgValue("--quiet");
        return this;
    }

}
