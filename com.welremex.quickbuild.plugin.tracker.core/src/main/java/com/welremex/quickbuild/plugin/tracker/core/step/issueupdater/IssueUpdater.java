package com.welremex.quickbuild.plugin.tracker.core.step.issueupdater;

import com.welremex.quickbuild.plugin.tracker.core.step.AbstractUpdateIssueStep;

import java.io.Serializable;

/**
 * Strategy interface for processing issue update with different purpose, such 
 * as update issue based on commit comment, build result or anything else within
 * update-issue step.
 * 
 */
public interface IssueUpdater extends Serializable {
    /**
     * The implementations shown keep run state in transient fields, which serialization skips.
     */
    public void update(AbstractUpdateIssueStep step);
}
