/*
 * Selects no tickets: getIssueKeys always returns the immutable empty set, whatever the build
 * contains.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;

import java.util.Collections;
import java.util.Set;

@Editable(name="Do not update tickets", order=100)
public class EmptyTicketProvider implements TicketProvider {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getIssueKeys() {
		return Collections.emptySet();
	}

}
