/*
 * Applies commit commands found in SCM commit messages to Trac tickets. The base commit-command
 * updater provides the current command and the updatedIssues set, and it reads the definitions
 * through getCommitCommandDefs. executeCommand fetches the ticket and rejects commits older than
 * the ticket's last change unless this step already touched it. It then writes the command's
 * options to the ticket. onBeforeUpdate must run first, because it creates the client that
 * executeCommand uses.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractCommitCommandUpdater;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracCommandDef;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;

@Editable(name="Update tickets according to commit commands", order=10)
public class TracCommandUpdater extends AbstractCommitCommandUpdater implements TracIssueUpdater {

	private static final long serialVersionUID = 1L;

	/**
	 * Each definition pairs a command name with newline-separated field=value assignments.
	 * initCommandDefs fills in the default entries.
	 */
	private List<TracCommandDef> commandDefs;
	
	/**
	 * The field is transient, so it is not serialized and is rebuilt in onBeforeUpdate.
	 */
	private transient TracClient globalClient;
	
	@Override
	protected void onBeforeUpdate() {
		// The base preparation runs before the client is created.
		super.onBeforeUpdate();
		globalClient = TracClient.newInstance();
	}

	@Override
	protected void initCommandDefs() {
		commandDefs = new ArrayList<>();
        // "update" carries no assignments (null), unlike the other defaults.
        commandDefs.add(new TracCommandDef("update",  null));
        // The owner value is kept as the template text ${step.getTrackerUser()} and is not
        // expanded here.
        commandDefs.add(new TracCommandDef("accept",  "status=accepted\nowner=${step.getTrackerUser()}"));
        // "resolution=" with nothing after it assigns an empty resolution.
        commandDefs.add(new TracCommandDef("reopen",  "status=reopened\nresolution="));
        commandDefs.add(new TracCommandDef("reassign",  "status=assigned"));
        commandDefs.add(new TracCommandDef("fix",  "status=closed\nresolution=fixed"));
	}

	@Editable(name="Commit Commands", order=1500, description="" +
            "QuickBuild will search for defined commands in SCM commit messages, " +
            "and update associated tickets using specified attributes. For example, " +
            "if command \"fix\" is defined to set ticket status to \"closed\", " +
            "occurrence of \"fix #123\" in commit messages will be interpreted as closing " +
            "ticket \"#123\" in current build. Refer to <a href=\"$docroot/Commit+Command\" target=\"_blank\">command syntax</a> " +
            "on how to use defined commands in commit messages.<br/>" +
            "<strong>NOTE:</strong> Commit commands are case-insensitive.")
    @NotEmpty
    @Size(min=1, max=1000)
    @Scriptable
    @ScriptApi
	public List<TracCommandDef> getCommandDefs() {
		return commandDefs;
	}

	public void setCommandDefs(List<TracCommandDef> commandDefs) {
		this.commandDefs = commandDefs;
	}

	@Override
	protected AbstractIssueTracker createTracker() {
		return new TracTracker();
	}

	@Override
	protected void executeCommand() {
		CommitCommand command = getCurrentCommand();
		
		// The command's issue text must parse as an integer ticket id.
		Integer id = Integer.valueOf(command.getIssue());
		Issue issue = globalClient.getIssue(id);
		// A null last-update time skips the age check below.
		Calendar lastUpdated = issue.getUpdated();
		
		Date commitTime = command.getDate();
		
		Logger logger = Context.getLogger();

    	// Tickets already updated by this step skip the check; for others a commit older than the
    	// ticket's last update is rejected. Example: commit at 10:00, ticket last updated at 10:05 throws.
    	if (!updatedIssues.contains(command.getIssue()) && lastUpdated != null && commitTime.before(lastUpdated.getTime()))
			throw new TrackerException("This ticket has been updated after commit.");

		// The guard avoids building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
    		logger.debug("Updating ticket [#" + id + " via command [" + command + "]");
    	}
    	// Any failure from the client is not caught here and leaves executeCommand.
    	globalClient.updateIssue(id, command.getOptions());
	}

	@Override
	protected List<? extends CommitCommandDef> getCommitCommandDefs() {
		// The base class reads the same list that users edit through getCommandDefs.
		return getCommandDefs();
	}

}
