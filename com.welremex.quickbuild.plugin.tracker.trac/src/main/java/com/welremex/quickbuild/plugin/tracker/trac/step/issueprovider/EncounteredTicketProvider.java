/*
 * Takes the ticket keys that the base encountered-issue provider gathers from earlier
 * update-ticket steps and keeps only those whose current Trac status is in a space-separated list.
 * getIssueKeys looks up each ticket through a fresh TracClient and filters on its status.
 * getPluginClass gives the base class TracPlugin.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractEncounteredIssueProvider;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Tickets in previous update ticket steps", order=15)
public class EncounteredTicketProvider extends AbstractEncounteredIssueProvider implements TicketProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the default status list. It is compared case-insensitively against each ticket's
	 * status.
	 */
	private String ticketStatus = "closed";
	
    @Editable(name="Applicable Ticket Statuses", order=1100, description="" +
            "Tickets with specified statuses (separated by spaces) will be updated to associate " +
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
		// An empty base set returns at once, without creating a client or querying the server.
		if (keys.isEmpty())
			return Collections.emptySet();
		Set<String> result = new HashSet<>();
    	
    	TracClient client = TracClient.newInstance();
    	// The list is upper-cased and split on whitespace, so "closed reopened" becomes {CLOSED,
    	// REOPENED}.
    	Set<String> statuses = new HashSet<String>(Arrays.asList(StringUtils.split(StringUtils.upperCase(getTicketStatus()))));
    	for (String key: keys) {
        	try {
        		Issue issue = client.getIssue(Integer.valueOf(key));
        		String status = issue.getStatus();
        		// Tickets without a status are dropped, and the others match regardless of letter
        		// case.
        		if (status != null && statuses.contains(status.toUpperCase()))
        			result.add(key);
        	} catch (TrackerException e) {
        		// A lookup failure is logged and skips only that key, so the loop goes on with the
        		// rest.
        		Context.getLogger().warn("Failed to retrieve issue '" + key + "' from Trac server.", e);
        	}
    	}
    	return result;
	}

	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		// The base class receives the plugin class for Trac, not an instance.
		return TracPlugin.class;
	}

}
