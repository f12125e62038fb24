/*
 * Collects issue keys mentioned in the comments of changesets since the previous successful build,
 * using the subclass's tracker to pick the keys out of each comment.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueprovider;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractCommitMessageProvider implements IssueProvider{
	
    private static final long serialVersionUID = 1L;

    protected abstract AbstractIssueTracker getTracker();
	
	@Override
	public Set<String> getIssueKeys() {
        // A LinkedHashSet keeps first-seen order across changesets while dropping repeats:
        // comments citing A-1, then A-2 and A-1, give [A-1, A-2].
        Set<String> issueKeys = new LinkedHashSet<String>();
        Build build = Context.getBuild();
        List<BuildChangeset> changes = TrackerHelper.getChangesSincePreviousSuccessful(build);
        
        AbstractIssueTracker tracker = getTracker();
        for (BuildChangeset change: changes) {
        	String comment = change.getComment();
        	List<String> matched = tracker.extractIssueKeys(comment);
            issueKeys.addAll(matched);
        }
        return issueKeys;
	}

}
