/*
 * Returns the keys of issues that earlier steps put into the plugin's issue action map for its
 * report category.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueprovider;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEncounteredIssueProvider implements IssueProvider {

    private static final long serialVersionUID = 1L;

    protected abstract Class<? extends AbstractTrackerPlugin> getPluginClass();
    
	@Override
	public Set<String> getIssueKeys() {
    	// A fresh set is built each call, so callers may change it without touching the action
    	// map.
    	Set<String> issueKeys = new HashSet<String>();
    	ReportCategory category = ReportHelper.getCategory(getPluginClass());
    	Map<String, String> issueActions = TrackerHelper.getIssueActions(category);
    	// With no action map for the category, an empty set is returned rather than null.
    	if (issueActions != null)
    		issueKeys.addAll(issueActions.keySet());
    	return issueKeys;
	}

}
