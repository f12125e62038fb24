/*
 * Renders the QuickBuild builds tab on a JIRA issue page. showPanel shows the tab only when the
 * permission check passes and the issue's project is associated in QuickBuildManager. getActions
 * loads the issue's builds per server and sorts each returned BuildSet to match JIRA's issue
 * action order. It then wraps the whole list in a single IssueBuildsAction, and any exception
 * becomes one error FeedbackAction instead. The order comes from the actionOrder request
 * parameter, then the value remembered in the session, then the application default.
 */
package com.welremex.quickbuild.addons.jira.issuepanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.VelocityRequestSession;
import com.atlassian.jira.web.action.issue.ViewIssue;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.model.BuildSet;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.Action;
import webwork.action.factory.ActionFactory;

/*
 * Issue tab panel that shows QuickBuild builds in the JIRA issue page.
 *
 */
public class IssueBuildsTabPanel extends AbstractIssueTabPanel {
    private static final Logger logger = Logger.getLogger(IssueBuildsTabPanel.class);

    private final PermissionManager permissionManager;
    private final WebResourceManager webResourceManager;
    private final QuickBuildManager qbManager;
    private final VelocityRequestContextFactory requestContextFactory;

    public IssueBuildsTabPanel(QuickBuildManager qbManager, 
    		PermissionManager permissionManager, 
    		WebResourceManager webResourceManager, 
    		VelocityRequestContextFactory requestContextFactory) {
        this.qbManager = qbManager;
        this.permissionManager = permissionManager;
        this.webResourceManager = webResourceManager;
        this.requestContextFactory = requestContextFactory;
    }

    public List getActions(Issue issue, User user) {
    	// The resources are required before the fetch, so the stylesheet and script are on the
    	// page whether the builds or the error message is shown.
    	webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-css");
    	webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-js");
    	
        try {
            List<RestResult<BuildSet>> builds = qbManager.getIssueBuilds(issue);
            // isDesc is only used negated below, so each BuildSet receives true for ascending and
            // false for descending.
            boolean isDesc = !isSortingActionsInAscendingOrder();
            
            for (Iterator<RestResult<BuildSet>> it = builds.iterator(); it.hasNext(); ) {
            	RestResult<BuildSet> rr = it.next();
            	
            	// An entry whose server reported errors has no result and is passed on unsorted.
            	BuildSet buildset = rr.getResult();
            	if (buildset != null)
            		buildset.sort(!isDesc);
            }
            // The result is always a one-element list, because every server is rendered by the
            // same action.
            IssueBuildsAction action = new IssueBuildsAction(super.descriptor, builds, qbManager);
            return Lists.newArrayList(action);
        } catch (Exception e) {
        	logger.error("Retrieve builds failed.", e);
            // The exception message is HTML-escaped because it is concatenated into HTML markup.
            GenericMessageAction action = new FeedbackAction("<h3>Retrieve Builds Failed!</h3>" +
            		"<p>" + StringEscapeUtils.escapeHtml(e.getMessage()) + "</p>", FeedbackAction.Level.ERROR);
            return Lists.newArrayList(action);
        }
    }
    
	/**
	 * Anything but a case-insensitive "desc", including a null order, counts as ascending. If
	 * ViewIssue cannot be obtained or the lookup throws, ascending is also the fallback.
	 */
	boolean isSortingActionsInAscendingOrder() {
		try {
			Action viewIssueAction = ActionFactory.getActionFactory().getActionImpl(ViewIssue.class.getName());
			return !StringUtils.equalsIgnoreCase(getActionSortOrder(viewIssueAction), "desc");
		} catch (Exception e)
		{
			logger.error("Unable to figure out how actions are sorted. I'm going to default to ascending", e);
			return true;
		}
	}
	
	/**
	 * A non-blank actionOrder parameter wins and is remembered in the session; if it equals the
	 * default, the session value is cleared instead. Without the parameter, a non-blank session
	 * value is used, else the default. Example: default "asc" and ?actionOrder=desc stores and
	 * returns "desc", and a later request without the parameter still gets "desc" from the
	 * session.
	 */
	private String getActionSortOrder(Action viewIssueAction) {
		String defaultOrder = ((ViewIssue)viewIssueAction).getApplicationProperties().getDefaultString("jira.issue.actions.order");
		VelocityRequestContext requestContext = requestContextFactory.getJiraVelocityRequestContext();
		String actionOrder = requestContext.getRequestParameter("actionOrder");
		VelocityRequestSession session = requestContext.getSession();
		if (StringUtils.isNotBlank(actionOrder)) {
			if (!actionOrder.equals(defaultOrder)) {
				session.setAttribute("jira.issue.action.order", actionOrder);
				return actionOrder;
			} else {
				session.removeAttribute("jira.issue.action.order");
				return defaultOrder;
			}
		} else {
			actionOrder = (String)session.getAttribute("jira.issue.action.order");
			if (StringUtils.isNotBlank(actionOrder))
				return actionOrder;
		}
		return defaultOrder;
	}

    public boolean showPanel(Issue issue, User user) {

        // The permission check runs first, so a user who fails it never triggers the project
        // association lookup.
        if (!permissionManager.hasPermission(29, issue, user))
            return false;

        String projectKey = issue.getProjectObject().getKey();
        return this.qbManager.isProjectAssociated(projectKey);
    }
}
