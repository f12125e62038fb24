/*
 * Wraps a list of REST results for issue changes in a JIRA issue-tab action and passes the action
 * and a helper to the Velocity template, which reads the list through getChanges; the entry stays
 * off the All tab.
 */
package com.welremex.quickbuild.addons.jira.issuepanel;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.model.IssueChanges;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Issue tab entry for changesets; the template reads them through this action.
 */
public class IssueChangesAction extends AbstractIssueAction {
    protected Timestamp timePerformed;
    /**
     * Holds the list as passed in, not a copy, so changes the caller makes later show up in the
     * template.
     */
    private final List<RestResult<IssueChanges>> changes;
    
    public IssueChangesAction(List<RestResult<IssueChanges>> issueChanges, IssueTabPanelModuleDescriptor descriptor) {
        super(descriptor);
        this.changes = issueChanges;
    }

    public Date getTimePerformed() {
        return timePerformed;
    }
    
    @Override
    protected void populateVelocityParams(@SuppressWarnings("rawtypes") Map params) {
        // The template gets the action itself and reaches the changesets through getChanges.
        params.put("action", this);
        // A fresh Utils goes in on each call, under the name qbutils.
        params.put("qbutils", new Utils());
    }

    @Override
    public boolean isDisplayActionAllTab() {
        return false;
    }

    public List<RestResult<IssueChanges>> getChanges() {
        return changes;
    }
}
