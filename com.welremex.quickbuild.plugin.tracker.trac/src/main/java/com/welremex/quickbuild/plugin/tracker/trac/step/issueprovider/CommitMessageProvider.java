/*
 * Narrows the tickets that the base commit-message provider collects from SCM commit messages to
 * those whose current Trac status is in a space-separated status list. getIssueKeys takes the base
 * keys and fetches each ticket through a fresh TracClient. It keeps a key only if that ticket's
 * status matches the list. getTracker gives the base class a new TracTracker.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractCommitMessageProvider;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Tickets found in commit messages", order=10)
public class CommitMessageProvider extends AbstractCommitMessageProvider implements TicketProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This is the default status list. Matching is case-insensitive, so "closed" also selects
	 * tickets reported as "CLOSED".
	 */
	private String ticketStatus = "closed";

    @Editable(name="Applicable Ticket Statuses", order=1100, description="" +
            "Tickets appeared in SCM commit message (since previous successful build) " +
            "and with specified statuses (separated by spaces) will be updated to associate " +
            "with current build version via milestone field.")
    @NotEmpty
    @Scriptable
    @ScriptApi
	public String getTicketStatus() {
		return ticketStatus;
	}

	public void setTicketStatus(String ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	@Override
	public Set<String> getIssueKeys() {
		Set<String> keys = super.getIssueKeys();
		// When there are no keys, the method returns before a client is created, so no server call
		// is made.
		if (keys.isEmpty())
			return Collections.emptySet();
		Set<String> result = new HashSet<>();
    	
    	TracClient client = TracClient.newInstance();
    	// The list is upper-cased and then split on whitespace, so "closed  Fixed" becomes
    	// {CLOSED, FIXED}.
    	Set<String> statuses = new HashSet<String>(Arrays.asList(StringUtils.split(StringUtils.upperCase(getTicketStatus()))));
    	for (String key: keys) {
        	try {
        		// Each key is parsed as an integer ticket id for the lookup.
        		Issue issue = client.getIssue(Integer.valueOf(key));
        		String status = issue.getStatus();
        		// A ticket with no status is never selected, and its status is upper-cased before
        		// it is compared.
        		if (status != null && statuses.contains(status.toUpperCase()))
        			result.add(key);
        	} catch (TrackerException e) {
        		// A failed lookup is logged and its key is left out, so the remaining keys are
        		// still checked.
        		Context.getLogger().warn("Failed to retrieve issue '" + key + "' from Trac server.", e);
        	}
    	}
    	return result;
	}

	@Override
	protected AbstractIssueTracker getTracker() {
		return new TracTracker();
	}
	
}
