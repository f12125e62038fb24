/*
 * Collects issue keys from the closed tasks of each changeset since the previous successful build,
 * passing every task string through the subclass's tracker to extract matching keys.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueprovider;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractSCMTaskIssueProvider implements IssueProvider{

    private static final long serialVersionUID = 1L;

    protected abstract AbstractIssueTracker getTracker();
	
	@Override
	public Set<String> getIssueKeys() {
        Build build = Context.getBuild();
        List<BuildChangeset> changes = TrackerHelper.getChangesSincePreviousSuccessful(build);
        // A HashSet drops keys repeated across tasks or changesets, so callers get each key once
        // in no fixed order.
        Set<String> issueKeys = new HashSet<String>();
        
        AbstractIssueTracker tracker = getTracker();
        for (BuildChangeset each: changes) {
        	Set<String> closedTasks = each.getClosedTasks();
        	for (String task: closedTasks) {
	        	// One task string may yield several keys or none.
	        	List<String> matched = tracker.extractIssueKeys(task);
	            issueKeys.addAll(matched);
        	}
        }
        return issueKeys;
	}

}
