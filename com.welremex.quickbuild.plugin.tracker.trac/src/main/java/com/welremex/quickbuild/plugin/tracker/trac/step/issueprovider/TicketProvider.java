/*
 * Marker type that narrows IssueProvider to the Trac providers and adds no methods.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider;

import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;

public interface TicketProvider extends IssueProvider {

}
