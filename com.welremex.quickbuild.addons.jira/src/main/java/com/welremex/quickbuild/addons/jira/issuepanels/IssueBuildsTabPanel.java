/*
 * Supplies the issue tab that shows QuickBuild builds for an issue. showPanel shows the tab only
 * when the user passes a permission check on the issue and the issue's project is associated with
 * a QuickBuild server. getActions fetches the issue's builds, sorts each build set to match the
 * order in which the issue page lists its actions, and wraps them in a single IssueBuildsAction;
 * any exception becomes a single error FeedbackAction instead. The order is read from the
 * ViewIssue action and the request, session and application defaults.
 */
package com.welremex.quickbuild.addons.jira.issuepanels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.EasyList;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.VelocityRequestSession;
import com.atlassian.jira.web.action.issue.ViewIssue;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.opensymphony.user.User;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.issuepanel.FeedbackAction;
import com.welremex.quickbuild.addons.jira.model.BuildSet;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.Action;
import webwork.action.factory.ActionFactory;

public class IssueBuildsTabPanel extends AbstractIssueTabPanel {
    private static final Logger logger = Logger.getLogger(IssueBuildsTabPanel.class);
    
    private final PermissionManager permissionManager;
    private final WebResourceManager webResourceManager;
    private final QuickBuildManager qbManager;
    private final VelocityRequestContextFactory requestContextFactory;

    public IssueBuildsTabPanel(QuickBuildManager qbManager, PermissionManager permissionManager, WebResourceManager webResourceManager, VelocityRequestContextFactory requestContextFactory) {
        this.qbManager = qbManager;
        this.permissionManager = permissionManager;
        this.webResourceManager = webResourceManager;
        this.requestContextFactory = requestContextFactory;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List getActions(Issue issue, User user) {
        // Both the stylesheet and the script are requested before the panel content is built.
        webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-css");
        webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-js");
        
        try {
            // Any exception from fetching or sorting lands in the catch below, so the tab shows an
            // error entry instead of failing the page.
            List<RestResult<BuildSet>> builds = qbManager.getIssueBuilds(issue);
            
            boolean isDesc = !isSortingActionsInAscendingOrder();
            
            for (Iterator<RestResult<BuildSet>> it=builds.iterator(); it.hasNext();) {
                RestResult<BuildSet> rr = it.next();
                
                BuildSet buildset = rr.getResult();
                // Results without a build set are left as they are; the template still receives
                // them in the list.
                if (buildset != null)
                    buildset.sort(!isDesc); // ascending unless issue actions are shown in descending order
            }
            
            IssueBuildsAction action = new IssueBuildsAction(descriptor, builds, qbManager);
            return EasyList.build(action);
        } catch (Exception ex) {
            logger.error("Retrieve builds failed.", ex);
            // The message is escaped here because FeedbackAction inserts it raw; a null message
            // makes escapeHtml return null, which prints as "null".
            GenericMessageAction action = new FeedbackAction("<h3>Retrieve Builds Failed!</h3><p>" + StringEscapeUtils.escapeHtml(ex.getMessage()) + "</p>", FeedbackAction.Level.ERROR);
            return EasyList.build(action);
        }
    }

    /**
     * Any failure while reading the order falls back to ascending.
     */
    boolean isSortingActionsInAscendingOrder() {
        //get all that info from using the ViewIssue action to figure out what order the actions are being sorted.
        try {
            Action viewIssueAction = ActionFactory.getActionFactory().getActionImpl(ViewIssue.class.getName());
            // Only "desc", in any case, means descending; null, blank or any other value keeps
            // ascending.
            return !StringUtils.equalsIgnoreCase(getActionSortOrder(viewIssueAction), "desc");            
        } catch (Exception e) {
            logger.error("Unable to figure out how actions are sorted. I'm going to default to ascending", e);
            return true;
        }
    }

    private String getActionSortOrder(Action viewIssueAction) {
        // The application-wide default order is the last resort.
        final String defaultOrder = ((ViewIssue) viewIssueAction).getApplicationProperties().getDefaultString("jira.issue.actions.order");
        
        VelocityRequestContext requestContext = requestContextFactory.getJiraVelocityRequestContext();
        String actionOrder = requestContext.getRequestParameter("actionOrder");
        VelocityRequestSession session = requestContext.getSession();
        // A request parameter wins, then a value saved in the session, then the default. E.g. with
        // default "asc", actionOrder=desc is saved and returned; a later request with no parameter
        // reads "desc" from the session; sending "asc" clears the session entry and returns the
        // default.
        if (StringUtils.isNotBlank(actionOrder)) {     
            if (!actionOrder.equals(defaultOrder)) {
                session.setAttribute("jira.issue.action.order", actionOrder);
                return actionOrder;
            }
            else {
                session.removeAttribute("jira.issue.action.order");
            }
        }            
        else {
            actionOrder = (String) session.getAttribute("jira.issue.action.order");
            if (StringUtils.isNotBlank(actionOrder))
                return actionOrder;
        }        
        return defaultOrder;
    }
    
    @Override
    public boolean showPanel(Issue issue, User user) {
        // The tab is hidden from users who fail this permission check on the issue.
        if (!permissionManager.hasPermission(29, issue, user))
            return false;
        
        // The issue's project key decides whether any QuickBuild server is associated.
        String projectKey = issue.getProjectObject().getKey();
        return qbManager.isProjectAssociated(projectKey);
    }
}
