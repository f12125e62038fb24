/*
 * Updates tracker artifacts from commands found in commit messages. A tracker client is opened
 * before the run and closed after it. For each command, executeCommand merges step-level extra
 * attributes with the command's options and applies them to the full artifact record. It refuses
 * the update if the issue changed after the commit, then writes the artifact back with an optional
 * comment. initCommandDefs builds the default command set.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapDO;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractCommitCommandUpdater;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.teamforge.TeamForgeTracker;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFIssue;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.utils.CTFUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Size;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;

@Editable(name="Update artifacts by commit commands", order=10)
public class CTFCommandUpdater extends AbstractCommitCommandUpdater implements ArtifactUpdater{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Configured commands, returned by getCommitCommandDefs, so the base class matches commit
	 * messages against this list.
	 */
	private List<CTFCommandDef> commandDefs;
	
	/**
	 * Transient so it is not serialized with the step; it is valid only between onBeforeUpdate and
	 * onAfterUpdate.
	 */
	private transient CollabNetApp app;
	
	@Override
	protected void onBeforeUpdate() {
		super.onBeforeUpdate();
		app = CollabNetApp.newInstance();
	}

	@Override
	protected void onAfterUpdate() {
		super.onAfterUpdate();
		// Closed after the superclass's after-update work, so the client stays open while that
		// work runs.
		CollabNetApp.closeQuietly(app);
	}

	@Override
	protected List<? extends CommitCommandDef> getCommitCommandDefs() {
		return getCommandDefs();
	}

	@Override
	protected void initCommandDefs() {
		// Three defaults: update changes nothing by itself, accept sets the assignee to the step's
		// tracker user through an expression, and fix sets status to Fixed; the second argument
		// carries these attribute assignments.
		commandDefs = Lists.newArrayList();
		commandDefs.add(new CTFCommandDef("update", ""));
		commandDefs.add(new CTFCommandDef("accept", "assignee=${step.getTrackerUser()}"));
		commandDefs.add(new CTFCommandDef("fix", "status=Fixed"));
	}

	@Override
	protected void executeCommand() {
		Logger logger = Context.getLogger();
		CommitCommand command = getCurrentCommand();
		String id = command.getIssue();
		CTFIssue issue = app.getIssue(id);
		Map<String, String> options = StringHelper.getOptionsFromDefinition(step.getExtraAttributes());
		// Command options are added last, so they win on a duplicate key: a step attribute
		// status=Open and a command option status=Fixed give Fixed.
		options.putAll(command.getOptions());
		// fetch the full artifact for the update, getIssue only returns a simple issue
		Artifact2SoapDO asd = app.getArtifact2Soap(command.getIssue());
		asd = CTFUtils.updateArtifact2(asd, options);
		Date commitDate = command.getDate();
		Calendar updated = issue.getUpdated();
		// Rejects stale commands: a commit at 10:00 on an issue last updated at 10:05 throws and
		// leaves the artifact unchanged, while a null update time skips the check.
		if (updated != null && updated.getTime().after(commitDate)) {
			throw new TrackerException("This issue has been updated after commit.");
		}
		if (logger.isDebugEnabled())
			logger.debug("Updating artifact [" + id + "] via command: " + command);
		// The comment option is passed apart from the artifact fields, as the text of the update
		// comment.
		app.updateIssue(asd, MapUtils.getString(options, "comment"));
	}

	@Override
	protected AbstractIssueTracker createTracker() {
		return new TeamForgeTracker();
	}
	

	@Editable(order=1500, name="Commit Commands", description="QuickBuild will search for defined commands in SCM commit "
			+ "messages, and update associated artifacts using specified attributes. For example, if command "
			+ "\"fix\" is defined to update the artifact status to Fixed, occurrence of "
			+ "\"fix artf1100\" in commit messages will be interpreted as resolving artifact "
			+ "\"artf1100\" in current build. Refer to <a href=\"$docroot/Commit+Command\" "
			+ "target=\"_blank\">command syntax</a> on how to use defined commands in commit "
			+ "messages.<br/><strong>NOTE:</strong> Commit commands are case-insensitive.")
	@Size(min=1, max=1000)
	@NotEmpty
	@Scriptable
	@ScriptApi
	public List<CTFCommandDef> getCommandDefs() {
		return commandDefs;
	}

	public void setCommandDefs(List<CTFCommandDef> commandDefs) {
		this.commandDefs = commandDefs;
	}

}
