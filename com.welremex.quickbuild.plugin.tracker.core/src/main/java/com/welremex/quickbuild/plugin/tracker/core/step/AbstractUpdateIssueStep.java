/*
 * Updates issues through a list of updaters: run loads the shared state, then hands this step to
 * each updater in order. While an updater runs it is kept as the current updater, so scripts can
 * ask which tracker account applies.
 */
package com.welremex.quickbuild.plugin.tracker.core.step;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractScmIssueUpdater;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.IssueUpdater;

import java.util.List;

public abstract class AbstractUpdateIssueStep extends AbstractIssueStep {
    
	private static final long serialVersionUID = 1L;

	private transient IssueUpdater currentUpdater;
	
	protected abstract List<IssueUpdater> getUpdaters();
	
	public void run(){
		try {
			onBeforeRun();
			for (IssueUpdater each: getUpdaters()) {
				currentUpdater = each;
				currentUpdater.update(this);
			}
		} finally {
			onAfterRun();
		}
	}
    
	public IssueUpdater getCurrentUpdater() {
		return currentUpdater;
	}

	public void setCurrentUpdater(IssueUpdater updater) {
		this.currentUpdater = updater;
	}
	
    @ScriptApi("Get the issue tracker account corresponds to current change set being processed.")
    public String getCurrentTrackerAccount() {
    	// Only SCM-based updaters supply a per-changeset account; for any other updater, or before
    	// run starts, the result is null.
    	if (currentUpdater instanceof AbstractScmIssueUpdater)
    		return ((AbstractScmIssueUpdater)currentUpdater).getCurrentTrackerAccount();
    	else
    		return null;
	}

	@ScriptApi("Return the tracker user name. When using SCM commit commands to update issues, "
			+ "the committer related to the changeset is used, otherwise, the user defined in trakcer server setting is used.")
    public String getTrackerUser() {
		// A null account falls back to the user from the tracker setting, which onBeforeRun must
		// already have loaded.
		String account = getCurrentTrackerAccount();
		if (account == null) {
			return trackerSetting.getUser();
		} else {
			return account;
		}
	}

}
