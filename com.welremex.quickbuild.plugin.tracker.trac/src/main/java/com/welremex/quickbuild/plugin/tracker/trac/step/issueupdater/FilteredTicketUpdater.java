/*
 * Chooses the tickets to update by running a TicketQuery filter, such as
 * status=new&type=enhancement, on the Trac server. The returned integer ids are turned into string
 * keys for the parent's list-update flow.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Tickets specified by a TicketQuery", order=20)
public class FilteredTicketUpdater extends AbstractTicketListUpdater {

	private static final long serialVersionUID = 1L;

	private String filter;
	
    @Editable(name="Ticket Query", description="Use the TicketQuery syntax to filter " +
    		"the tickets to be updated. For example: status=new&type=enhancement")
    @NotEmpty
    @Scriptable
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	protected Set<String> getIssueKeys() {
    	// A separate client is created here because globalClient is private to the parent class.
    	TracClient client = TracClient.newInstance();
		Integer[] ids = client.query(getFilter());
		// The set removes repeats, so ids [7, 7, 12] give {"7", "12"}.
		Set<String> result = new HashSet<>();
		for (Integer each: ids) {
			result.add(String.valueOf(each));
		}
		return result;
	}

}
