/*
 * Issue category that labels Redmine issues with the fixed name "Redmine".
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;

public class RedmineCategory extends IssueCategory {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Redmine";
	}
	
}
