/*
 * Carries the build results for one issue into the panel's Velocity template, along with a Utils
 * helper and a server lookup by id; the action is hidden from the All tab.
 */
package com.welremex.quickbuild.addons.jira.issuepanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.model.BuildSet;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class IssueBuildsAction extends AbstractIssueAction {
    private final List<RestResult<BuildSet>> builds;
    
    private Date timePerformed;
    
    private final QuickBuildManager qbManager;

    public IssueBuildsAction(IssueTabPanelModuleDescriptor descriptor, List<RestResult<BuildSet>> builds, QuickBuildManager qbManager) {
        super(descriptor);
        this.builds = builds;
        this.qbManager = qbManager;
    }

    public Date getTimePerformed() {
        return timePerformed;
    }
    
    /**
     * Resolves a server id to the configured QuickBuild server through the manager.
     */
    public QuickBuild getServer(Long serverId) {
        return qbManager.get(serverId);
    }
    
    @Override
    protected void populateVelocityParams(@SuppressWarnings("rawtypes") Map params) {
        // These two entries are the values this action adds to the template context.
        params.put("buildsets", builds);
        params.put("qbutils", new Utils());
    }

    @Override
    public boolean isDisplayActionAllTab() {
        return false;
    }
}
