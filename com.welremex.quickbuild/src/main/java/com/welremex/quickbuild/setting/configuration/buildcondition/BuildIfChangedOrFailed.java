/*
 * Build condition that forces a build when the previous result is missing or unsuccessful, and
 * otherwise falls back to the inherited change detection.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="If changes found in referenced repositories or last build failed", order=15)
public class BuildIfChangedOrFailed extends ChangeBasedBuildCondition {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean satisfied(Configuration current) {
        Configuration configuration = Context.getConfiguration();
        Build latestFinished = configuration.getLatestFinishedBuild();
        // Returns true without checking repositories when there is no finished build yet, or when
        // the latest finished one failed, timed out or was cancelled; a successful latest build
        // leaves the decision to isChanged.
        if (latestFinished == null || latestFinished.isFailed() || latestFinished.isTimeout() || latestFinished.isCancelled())
            return true;
        else
            return isChanged();
    }

}
