/*
 * Reuses the base SCM-task provider unchanged, apart from getTracker, which gives it the Trac
 * tracker.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractSCMTaskIssueProvider;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;

@Editable(name="Tickets corresponding to changeset closed tasks", order=40)
public class SCMTaskIssueProvider extends AbstractSCMTaskIssueProvider implements TicketProvider {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractIssueTracker getTracker() {
		// A new TracTracker is built on every call instead of being cached.
		return new TracTracker();
	}
	
}
