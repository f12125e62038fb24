/*
 * Turns tasks that a changeset marks closed into close commands and runs them against the tracker.
 * onBeforeUpdate adds the tracker lookup to the inherited setup. processChangeset extracts issue
 * keys from each closed task's text with the tracker and gathers them in a set. For each key it
 * records the action, builds currentCommand and calls updateIssue, which runs the subclass's
 * executeCommand. updateIssue adds the key to updatedIssues on success, or logs a TrackerException
 * and records a failed row. Subclasses supply the tracker and the execution, and getAction can be
 * overridden to rename the action.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Turn a closed SCM task into a close command and execute it against
 * issue tracker.
 * 
 * 
 */
public abstract class AbstractScmTaskUpdater extends AbstractScmIssueUpdater {
    private static final long serialVersionUID = 1L;

    protected transient AbstractIssueTracker tracker;

    protected transient CommitCommand currentCommand;

    protected abstract AbstractIssueTracker getTracker();

    protected abstract void executeCommand();

	/**
	 * Called once before the changes are processed. Default implementation
	 * also obtains the tracker.
	 * 
	 */
	@Override
	protected void onBeforeUpdate() {
		// Runs first so extraAttributes and the other step state exist before the tracker is
		// obtained.
		super.onBeforeUpdate();
		
		tracker = getTracker();
	}
    /**
     * Turn completed tasks of each change into close command.
     */
    @Override
    public void processChangeset() {
        BuildChangeset change = currentChangeset;

        Set<String> tasks = change.getClosedTasks();
        // The set merges keys repeated across tasks of one changeset, so "ABC-1" found in two
        // tasks is updated once per changeset; the same key in a later changeset is processed
        // again.
        Set<String> issueKeys = new HashSet<String>();
        for (String task : tasks) {
            List<String> keysInTask = tracker.extractIssueKeys(task);
            issueKeys.addAll(keysInTask);
        }
        
        if (issueKeys.isEmpty()) {
        	 return;
        }
        
        for (String each : issueKeys) {
            // Recorded before execution, so failed keys also appear, overwriting any earlier
            // action for that key.
            issueActions.put(each, getAction());
            // Must be set before updateIssue, since executeCommand and the failure handling read
            // currentCommand.
            currentCommand = createCommand(each);
            updateIssue();
        }
    }

    protected String getAction() {
        return "closeIssue";
    }

    /**
     * Create close command so that this command can be processed by downward 
     * code.    
     * 
     * @param issueKey
     *            must be real issue key
     */
    protected CommitCommand createCommand(String issueKey) {
        CommitCommand command = new CommitCommand(issueKey, getAction());
        command.setCommitter(currentChangeset.getUser());
        command.setDate(currentChangeset.getDate());
        // Options come only from the step's extra attributes, looked up case-insensitively; unlike
        // commit commands there is no comment text to supply options.
        command.setOptions(CaseInsensitiveMap.create(new HashMap<String, String>(), extraAttributes));
        return command;
    }

    protected void updateIssue() {
        Logger logger = Context.getLogger();

        try {
            executeCommand();
            updatedIssues.add(currentCommand.getIssue());
        } catch (TrackerException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Failed update issue '"
                        + currentCommand.getIssue()
                        + "' found in SCM finished tasks.", e);
            } else {
                logger.error("Failed update issue '"
                        + currentCommand.getIssue()
                        + "' found in SCM finished tasks due to "
                        + e.getMessage());
            }

            addFailedCommand(currentCommand.getIssue(),
                    currentCommand.toString(), e.getMessage());
        }
    }
}
