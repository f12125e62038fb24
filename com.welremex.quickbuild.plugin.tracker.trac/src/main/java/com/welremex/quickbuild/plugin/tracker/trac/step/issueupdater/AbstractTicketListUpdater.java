/*
 * Base class for Trac updaters that work from a list of ticket keys. getIssue and updateIssue both
 * use the one TracClient that onBeforeUpdate creates. Because that field starts null,
 * onBeforeUpdate must run before either of them.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractIssueListUpdater;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;

import java.util.Map;

public abstract class AbstractTicketListUpdater extends AbstractIssueListUpdater implements TracIssueUpdater {

	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so the client is not serialized with the step and is rebuilt in
	 * onBeforeUpdate.
	 */
	private transient TracClient globalClient; 
	
	@Override
	protected void onBeforeUpdate() {
		globalClient = TracClient.newInstance();
	}

	@Override
	protected Issue getIssue(String key) {
    	try {
    		return globalClient.getIssue(Integer.valueOf(key));
    	} catch (TrackerException e) {
    		Context.getLogger().warn("Failed retrieve issue '" + key + "' from server " + step.getTrackerSetting().getHost(), e);
    		// A failed lookup returns null instead of throwing, after the error is logged together
    		// with the tracker host.
    		return null;
    	}
	}

	@Override
	protected void updateIssue(String key, Map<String, String> updates) {
		// The key is parsed as an integer id. Any failure from the client is not caught here.
		globalClient.updateIssue(Integer.valueOf(key), updates);
	}

}
