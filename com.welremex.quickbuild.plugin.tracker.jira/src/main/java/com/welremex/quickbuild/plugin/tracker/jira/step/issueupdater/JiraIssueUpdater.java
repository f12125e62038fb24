/*
 * Marker type tagging issue updaters for JIRA; it adds no members.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.IssueUpdater;

public interface JiraIssueUpdater extends IssueUpdater {

}
