/*
 * Marker type that narrows IssueUpdater to the Trac updaters. IssueUpdaterWrapper accepts only
 * this type.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater;

import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.IssueUpdater;

public interface TracIssueUpdater extends IssueUpdater {

}
