/*
 * Releases a version in the tracker and then marks the affected issues. run loads the shared
 * state, parses the extra attributes into a map, calls releaseVersion, then merges the issue keys
 * of all providers and calls updateIssue once per key. A TrackerException on one key is logged and
 * recorded as a row in the failed report, and the loop goes on with the next key. The after hooks
 * sit in a finally block, so they run even if loading or releasing throws.
 */
package com.welremex.quickbuild.plugin.tracker.core.step;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class AbstractReleaseVersionStep extends AbstractIssueStep{
	
    private static final long serialVersionUID = 1L;

    protected transient Map<String, String> attributes;
	
	protected abstract void releaseVersion();

	protected abstract void updateIssue(String issueKey);
	
	protected abstract List<IssueProvider> getProviders();
	
	protected abstract IssueTracker getIssueTracker();
	
	public void run(){
		try {
			onBeforeRun();
			onBeforeRelease();
			release();
		} finally {
			onAfterRelease();
			onAfterRun();
		}
	}
	
	protected void onBeforeRelease() {
		// Parses the extra attributes text, one name=value pair per line as the field description
		// shows, into the map attached to failed commands.
		attributes = StringHelper.getOptionsFromDefinition(getExtraAttributes());
	}
	
	protected void onAfterRelease() {
	}
	
	@ScriptApi("Get all issue keys to be updated.")
	public Set<String> getIssueKeys() {
		Set<String> keys = new HashSet<String>();
		for (IssueProvider each: getProviders()) {
			keys.addAll(each.getIssueKeys());
		}
		return keys;
	}
	
	@ScriptApi("Get all issues to be updated.")
	public Collection<Issue> getIssues() {
		IssueTracker tracker = getIssueTracker();
		return tracker.fetchIssues(getIssueKeys()).values();
	}

	protected void release(){
		
		releaseVersion();
        
        // The set merges keys that several providers return, so each issue is updated once.
        Set<String> issues = new HashSet<String>();
        for (IssueProvider each: getProviders()) {
            issues.addAll(each.getIssueKeys());
        }
        
        for (String key: issues) {
        	// The action is recorded before the update, so the key stays in the action map even
        	// when updateIssue fails.
        	issueActions.put(key, "fixVersion");
        	try {
        		updateIssue(key);
        	} catch (TrackerException e) {
        		Logger logger = Context.getLogger();
        		CommitCommand command = new CommitCommand(
        				key, 
        				"update::fixVersion");
        		command.setOptions(attributes);
				if (logger.isDebugEnabled()) 
					logger.error("Failed to update issue [" + key + "].", e);
				else
					logger.error("Failed to update issue [" + key + "] due to  " + e.getMessage());
				addFailedCommand(command, e.getMessage());
        	}
        }
	}
	
	/**
	 * Appends one row per failure; changeId is left empty, the row's own id fills dummyId, and the
	 * committer column takes the configured tracker user.
	 */
	protected void addFailedCommand(CommitCommand command, String cause) {
		DataRow row = failedReport.addRow();
        row.setValue("dummyId", row.getId());
    	row.setValue("changeId", "");
    	row.setValue("committer", trackerSetting.getUser());
    	row.setValue("issueKey", command.getIssue());
    	row.setValue("command", command.toString());
    	row.setValue("cause", cause);
	}
	
}
