package com.welremex.quickbuild.plugin.scm.github;

import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;

/**
 * Issue category for GitHub issues; its name is always "GitHub".
 */
public class GitHubCategory extends IssueCategory {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "GitHub";
	}
	
}
