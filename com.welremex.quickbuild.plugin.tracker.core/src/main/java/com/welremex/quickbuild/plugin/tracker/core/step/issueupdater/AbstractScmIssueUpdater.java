/*
 * Drives issue updates from the source changes of the current build. update gets the changesets
 * since the previous successful build and returns after logging when there are none. Otherwise it
 * calls onBeforeUpdate once, calls processChangeset for each changeset with currentChangeset set
 * to it, and calls onAfterUpdate in a finally block even if processing throws. onBeforeUpdate
 * copies the step's failed report, issue-action map, parsed extra attributes and tracker setting
 * into transient fields and starts an empty updatedIssues set, which subclasses read and fill. The
 * helpers record failed commands as report rows and map a committer to a tracker account.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.plugin.tracker.core.setting.TrackerUserSetting;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractUpdateIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Extract issue keys from SCM comments/attributes and carry out update action.
 * 
 * 
 */
public abstract class AbstractScmIssueUpdater implements IssueUpdater {

    private static final long serialVersionUID = 1L;

    /**
     * Set by update before each processChangeset call; addFailedCommand, getCurrentTrackerAccount
     * and getCurrentCommitter all read it, so they describe the changeset being processed.
     */
    protected transient BuildChangeset currentChangeset;

    /**
     * The transient fields are not serialized with the updater and are refilled on each run by
     * onBeforeUpdate.
     */
    protected transient DataReport failedReport;

    protected transient Map<String, String> issueActions;

    protected transient Map<String, String> extraAttributes;
    
    protected transient AbstractTrackerSetting trackerSetting;
    
    /**
     * A new set each run, holding keys whose update succeeded.
     */
    protected transient Set<String> updatedIssues;
    
    protected transient AbstractUpdateIssueStep step;
    
    protected abstract void processChangeset();

	@Override
	public void update(AbstractUpdateIssueStep step) {
		// Stored first, because onBeforeUpdate reads everything from the step.
		this.step = step;
		
		Build build = Context.getBuild();
		List<BuildChangeset> changes = TrackerHelper.getChangesSincePreviousSuccessful(build);

		Logger logger = Context.getLogger();

		if (changes.isEmpty()) {
			logger.info("No changes found since previous successful build");
			return;
		}

		try {
			onBeforeUpdate();
			for (BuildChangeset change : changes) {
				currentChangeset = change;
				processChangeset();
			}
		} finally {
			// Runs even when processChangeset throws.
			onAfterUpdate();
		}
	}
	/**
	 * Called once before the changes are processed. Default implementation
	 * initializes the state taken from the step.
	 * 
	 */
	protected void onBeforeUpdate() {
		failedReport = step.getFailedReport();
		issueActions = step.getIssueActions();
		// Parsed once per run from the step's definition text and shared as default options for
		// every command.
		extraAttributes = StringHelper.getOptionsFromDefinition(step.getExtraAttributes());
		updatedIssues = new HashSet<String>();
		trackerSetting = step.getTrackerSetting();
	}

	/**
	 * Called after processing all changes. Empty implementation.
	 * 
	 */
	protected void onAfterUpdate() {
	}

	/**
	 * record failed command line for further analysis.
	 * 
	 * @param issueKey
	 * @param cmdLine
	 * @param cause
	 */
	protected void addFailedCommand(String issueKey, String cmdLine,
			String cause) {
		DataRow row = failedReport.addRow();
		// The value is the row count taken after this row is added.
		row.setValue("dummyId", failedReport.getRowsCount());
		row.setValue("changeId", currentChangeset.getId());
		row.setValue("repository", currentChangeset.getRepositoryName());
		row.setValue("issueKey", issueKey);
		row.setValue("committer", currentChangeset.getUser());
		row.setValue("command", cmdLine);
		row.setValue("cause", cause);
	}

	public String getCurrentTrackerAccount() {
		return getTrackerUser(currentChangeset);
	}
	
	/**
	 * Returns null when the committer is empty, the repository maps it to no user name, or no user
	 * exists under that name. Otherwise it returns the username from the user's tracker setting,
	 * falling back to u.getName() when that setting is missing or its username is empty.
	 */
	protected String getTrackerUser(BuildChangeset change) {
		// The repository is looked up by the changeset's repository name before the committer is
		// checked.
		Repository<?> repository = Context.getBuild().getRepository(change.getRepositoryName());

		String committer = change.getUser();

		UserManager um = Quickbuild.getInstance(UserManager.class);

		if (StringUtils.isEmpty(committer)) {
			return null;
		}

		User u = null;
		String username = repository.getUserName(committer);
		if (StringUtils.isEmpty(username)) {
			return null;
		} else {
			u = um.get(username);

			if (u == null) {
				return null;
			}
		}

		TrackerUserSetting userSetting = (TrackerUserSetting) PluginSettingHelper
				.getUserSetting(step.getPluginClass(), u, true);

		String tuser = null;
		if (userSetting != null) {
			tuser = userSetting.getUsername();
		}

		if (StringUtils.isEmpty(tuser)) {
			tuser = u.getName();
		}
		return tuser;
	}

	public String getCurrentCommitter() {
		return currentChangeset.getUser();
	}
	
}
