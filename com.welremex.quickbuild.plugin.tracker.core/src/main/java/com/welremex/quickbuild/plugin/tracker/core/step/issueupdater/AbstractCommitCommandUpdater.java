/*
 * Parses commands written in changeset comments and hands each one that has a definition to a
 * subclass for execution against an issue tracker. The inherited update loop calls onBeforeUpdate
 * once, which creates the tracker and builds a command pattern and an issue pattern, and then
 * calls processChangeset for each changeset. For each extracted command whose action matches a
 * definition, ignoring case, the command gets the changeset's date and committer, the tracker's
 * issue key and any missing options. It is then stored in currentCommand and executeCommand runs.
 * Success adds the issue to updatedIssues; a TrackerException is logged and recorded as a failed
 * row.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommand;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Update issue in SCM change.
 * 
 * @see CommitCommand
 * 
 */
public abstract class AbstractCommitCommandUpdater extends AbstractScmIssueUpdater {
    private static final long serialVersionUID = 1L;

    /**
     * Set just before each executeCommand call, so subclasses read the command being executed
     * through getCurrentCommand.
     */
    protected transient CommitCommand currentCommand;

    protected transient AbstractIssueTracker tracker;

    /**
     * Built once per run in onBeforeUpdate from the definition names; pIssue comes from the
     * tracker.
     */
    protected transient Pattern pCommand;

    protected transient Pattern pIssue;

	protected abstract List<? extends CommitCommandDef> getCommitCommandDefs();

	protected abstract void initCommandDefs();

	protected abstract void executeCommand();

	protected abstract AbstractIssueTracker createTracker();

	public AbstractCommitCommandUpdater() {
		initCommandDefs();
	}

	/**
	 * Returns the first definition whose name equals the action ignoring case, or null when none
	 * does; processChangeset skips a command on null.
	 */
	protected CommitCommandDef getCommandDef(String action) {
		for (CommitCommandDef each : getCommitCommandDefs()) {
			if (each.getCommand().equalsIgnoreCase(action)) {
				return each;
			}
		}

		return null;
	}

	/**
	 * Called once before the changes are processed. Creates the tracker and
	 * the command and issue patterns.
	 * 
	 */
	@Override
	protected void onBeforeUpdate() {
		// Runs first so the step state that processChangeset and mergeCommandOptions read later is
		// in place.
		super.onBeforeUpdate();

		tracker = createTracker();
		// Throws QuickbuildException when no command is defined, so the run stops before any
		// changeset is processed.
		pCommand = getCommandPattern();
		pIssue = tracker.getIssuePattern();
	}

	/**
	 * Extract commands from change comment; each command with a matching
	 * definition is executed through {@link #executeCommand()}.
	 */
	@Override
	public void processChangeset() {
		BuildChangeset change = currentChangeset;
		List<CommitCommand> commands = CommandParser.extractCommands(
				change.getComment(), pCommand, pIssue);

		if (commands.isEmpty()) {
			return;
		}

		Logger logger = Context.getLogger();

		for (CommitCommand each : commands) {
			CommitCommandDef def = getCommandDef(each.getAction());
			// A command without a definition is skipped silently and is not recorded as failed.
			if (def == null) {
				continue;
			}

			each.setDate(change.getDate());
			each.setCommitter(change.getUser());
			// The key is normalized here, before it goes into issueActions, updatedIssues or a
			// failed row, so all of them use the same key.
			each.setIssue(tracker.extractIssueKey(each.getIssue()));
			currentCommand = each;
			// Must follow the assignment of currentCommand, because mergeCommandOptions reads
			// getCurrentCommand.
			mergeCommandOptions(def);

            // Recorded before execution, so failed commands also appear; a later command on the
            // same issue overwrites the action.
            issueActions.put(each.getIssue(), each.getAction());
			
			try {
				executeCommand();
				updatedIssues.add(each.getIssue());
			} catch (TrackerException e) {
				if (logger.isDebugEnabled()) {
					logger.warn("Ignore commit command [" + each + "].", e);
				} else {
					logger.warn("Ignore commit command [" + each
							+ "] due to " + e.getMessage());
				}

				// The failure is recorded and the loop goes on with the next command.
				addFailedCommand(currentCommand.getIssue(), currentCommand.toString(), e.getMessage());
			}
		}
	}

	/**
	 * Builds a case-insensitive pattern matching any of the defined command names.
	 */
	protected Pattern getCommandPattern() {
		Set<String> actions = getAllCommandNames();

		StringBuffer sb = new StringBuffer();
		// The lookbehind requires a name to follow "(", the start of the text or whitespace, and
		// the trailing \b requires a word boundary. With names close and resolve the regex is
		// (?<=\(|^|\s)(close|resolve)\b, which matches in "(close" but not in "disclose" or
		// "closed".
		sb.append("(?<=\\(|^|\\s)(");

		if (actions == null || actions.isEmpty()) {
			throw new QuickbuildException(
					"At least one valid command should be defined for update issue step.");
		}

		// The counter places "|" between names but not after the last one.
		int i = 0;
		for (String action : actions) {
			sb.append(action);
			if ((i + 1) < actions.size()) {
				sb.append("|");
			}

			i++;
		}
		sb.append(")\\b");

		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * The HashSet drops exact duplicates and has no defined order, so the alternation order in the
	 * pattern may vary.
	 */
	protected Set<String> getAllCommandNames() {
		List<? extends CommitCommandDef> defs = getCommitCommandDefs();
		Set<String> commands = new HashSet<String>();

		for (CommitCommandDef each : defs) {
			commands.add(each.getCommand());
		}

		return commands;
	}

	/**
	 * Fills gaps only: options written in the comment win over the definition's options, which win
	 * over the step's extra attributes. Example: comment resolution=fixed, definition
	 * resolution=done and status=closed gives resolution=fixed and status=closed.
	 */
	protected void mergeCommandOptions(CommitCommandDef mapping) {
		CommitCommand command = getCurrentCommand();

		Map<String, String> options = mapping.getCommandOptions();
		for (String opt : options.keySet()) {
			if (!command.hasOption(opt)) {
				command.addOption(opt, options.get(opt));
			}
		}

		// Extra attributes are read through a case-insensitive map before they are merged.
		options = CaseInsensitiveMap.create(new HashMap<String, String>(),
				extraAttributes);
		for (String opt : options.keySet()) {
			if (!command.hasOption(opt)) {
				command.addOption(opt, options.get(opt));
			}
		}
	}

	public CommitCommand getCurrentCommand() {
		return currentCommand;
	}
}
