package com.welremex.quickbuild.plugin.scm.github.pullrequest;

/**
 * Chooses which refs/pull/<number>/ refs are returned for each pull request.
 */
public enum PullRequestBranchType {
	/** 
	 * Only build head of the pull request.
	 */
	HEAD, 
	
	/** 
	 * Only build merge of the pull request.
	 */
	MERGE, 
	
	/** 
	 * Build both head and merge of the pull request.
	 */
	BOTH
}
