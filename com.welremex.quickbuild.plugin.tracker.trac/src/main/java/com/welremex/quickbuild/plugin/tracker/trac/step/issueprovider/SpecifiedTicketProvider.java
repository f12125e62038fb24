/*
 * Reuses the base specified-issue provider as it is and only marks it as a TicketProvider, so
 * TicketProviderWrapper can hold it.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractSpecifiedIssueProvider;

@Editable(name="Tickets with specified id", order=30)
public class SpecifiedTicketProvider extends AbstractSpecifiedIssueProvider implements TicketProvider {

	private static final long serialVersionUID = 1L;

}
