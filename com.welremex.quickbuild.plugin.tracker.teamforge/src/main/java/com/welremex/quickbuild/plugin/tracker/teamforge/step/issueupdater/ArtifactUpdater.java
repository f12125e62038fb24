/*
 * Marker type that ties this package's updaters to the general issue updater contract.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.IssueUpdater;

public interface ArtifactUpdater extends IssueUpdater {

}
