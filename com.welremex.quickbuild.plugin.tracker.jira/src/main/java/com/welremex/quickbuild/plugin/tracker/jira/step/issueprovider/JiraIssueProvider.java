/*
 * Marker type limiting provider choices to JIRA implementations; it adds no methods.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;

public interface JiraIssueProvider extends IssueProvider {

}
