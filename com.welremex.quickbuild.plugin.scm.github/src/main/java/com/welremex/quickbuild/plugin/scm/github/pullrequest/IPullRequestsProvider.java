package com.welremex.quickbuild.plugin.scm.github.pullrequest;

import com.welremex.quickbuild.plugin.scm.github.GitHubRepository;
import com.welremex.quickbuild.repositorysupport.ShortBranch;

import java.io.Serializable;
import java.util.Collection;

/**
 * Implementations must be serializable; each subclass here declares serialVersionUID 1L.
 */
public interface IPullRequestsProvider extends Serializable {
	/**
	 * Get type of branch to build.
	 * 
	 * @return 
	 * 			type of the pull request branch
	 */
	public PullRequestBranchType getPullRequestBranchType();
	
	/**
	 * Get the interested pull requests.
	 * 
	 * @param repo
	 * 			the github repository
	 * @return 
	 * 			collection of short branches of the pull requests
	 */
	public Collection<ShortBranch> getPullRequests(GitHubRepository repo);
}
