/*
 * Takes the tickets to update from a whitespace-separated id list that the user types in, and
 * passes them as string keys to the parent's list-update flow.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Tickets with specified id", order=30)
public class SpecifiedTicketUpdater extends AbstractTicketListUpdater {

	private static final long serialVersionUID = 1L;

	@Override
	protected Set<String> getIssueKeys() {
		Set<String> result = new HashSet<>();
		// split returns null for a null list, hence the check. An input of " 12  34 12 " gives
		// {"12", "34"}.
		String[] ids = StringUtils.split(getIdList());
		if (ids != null)
			Collections.addAll(result, ids);
		return result;
	}
	
	private String idList;
	
    @Editable(name="Specified Ticket Id(s)", description="Specify the ticket ids to be updated below, space to separate", order=100)
    @NotEmpty
    @Scriptable
	public String getIdList() {
		return idList;
	}

	public void setIdList(String idList) {
		this.idList = idList;
	}

}
