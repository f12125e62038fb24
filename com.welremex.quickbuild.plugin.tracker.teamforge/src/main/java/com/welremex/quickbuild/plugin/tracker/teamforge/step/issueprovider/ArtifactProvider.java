/*
 * Marker type for the issue providers this plugin offers; it adds no methods.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;

public interface ArtifactProvider extends IssueProvider {

}
