/*
 * Renders the QuickBuild changes tab on a JIRA issue page. getActions fetches, per server, the
 * builds with their changesets from QuickBuildManager. mergeChanges then turns each server's list
 * into IssueChanges through toIssueChanges, where a changeset found in several builds becomes one
 * entry that lists all of those builds. When JIRA's issue action order is descending, each
 * server's merged list is reversed before all servers are wrapped in one IssueChangesAction, and
 * any exception yields a single error FeedbackAction. The order comes from the request parameter,
 * else the session, else the application default.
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
import com.welremex.quickbuild.addons.jira.model.BuildChangeset;
import com.welremex.quickbuild.addons.jira.model.BuildFragment;
import com.welremex.quickbuild.addons.jira.model.Changeset;
import com.welremex.quickbuild.addons.jira.model.IssueChange;
import com.welremex.quickbuild.addons.jira.model.IssueChanges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.Action;
import webwork.action.factory.ActionFactory;

/*
 * Issue tab panel that shows QuickBuild changes in the JIRA issue page.
 *
 */
public class IssueChangesTabPanel extends AbstractIssueTabPanel {
    private static final Logger logger = Logger.getLogger(IssueChangesTabPanel.class);

    private final PermissionManager permissionManager;
    private final WebResourceManager webResourceManager;
    private final QuickBuildManager qbManager;
    private final VelocityRequestContextFactory requestContextFactory;

    public IssueChangesTabPanel(QuickBuildManager qbManager, 
    		PermissionManager permissionManager, 
    		WebResourceManager webResourceManager, 
    		VelocityRequestContextFactory requestContextFactory) {
        this.qbManager = qbManager;
        this.permissionManager = permissionManager;
        this.webResourceManager = webResourceManager;
        this.requestContextFactory = requestContextFactory;
    }
    
    /**
     * Reverses the order of the builds and of the changesets within each build.
     * @param changes
     */
    static void reverseChanges(List<BuildChangeset> changes) {
        // Both reversals work in place, so the caller's list and each BuildChangeset's own
        // changeset list are modified.
        if (changes.isEmpty())
        	return;
        
        Collections.reverse(changes);
        for (BuildChangeset each : changes) {
        	Collections.reverse(each.getChangesets());
        }
    }
    
    /**
     * Convert the build change set list of each server to issue change list, in which each change will be merged by changeset id.
     * 
     * @param buildChangesets, build change set list to be merged
     */
    static List<RestResult<IssueChanges>> mergeChanges(List<RestResult<List<BuildChangeset>>> buildChangesets) {
    	logger.debug("Merge changes, original size: " + buildChangesets.size());
    	// The output keeps one entry per input entry, in the same order and with the same server.
    	List<RestResult<IssueChanges>> result = new ArrayList<RestResult<IssueChanges>>();
    	for (RestResult<List<BuildChangeset>> each : buildChangesets) {
    		RestResult<IssueChanges> rr = new RestResult<IssueChanges>(each.getServer());
        	
    		// A server that reported errors gets its errors copied and no result, so its
    		// IssueChanges stays null; getActions checks for that null before reversing.
    		if (each.hasErrors()) {
    			rr.setErrors(each.getErrors());
        	} else {
        		IssueChanges changes = toIssueChanges(each.getResult());
          	    logger.debug("to issue changes, size: " + changes.size());
        		
        		rr.setResult(changes);
        	}
    		result.add(rr);
    	}
    	logger.debug("Merged, size: " + result.size());
    	return result;
    }
    
    /**
     * Convert the build change set list to issue change list, in which each change will be merged by changeset id.
     * 
     * @param changesets, build change set list to be converted
     */
    static IssueChanges toIssueChanges(List<BuildChangeset> changesets) {
        // LinkedHashMap deduplicates by changeset id while keeping the order in which ids are
        // first seen.
        Map<String, IssueChange> changes = new LinkedHashMap<String, IssueChange>();
        
        for (BuildChangeset each : changesets) {
            BuildFragment build = each.getBuild();
        	for (Changeset changeset : each.getChangesets()) {
        		String id = changeset.getChangesetId();
        		IssueChange issuechange = changes.get(id);
        		// The first occurrence of an id builds the IssueChange from that Changeset; later
        		// occurrences only add their build. Example: build A with changesets 1 and 2 plus
        		// build B with 2 and 3 give 1 [A], 2 [A, B], 3 [B].
        		if (issuechange == null) {
        			issuechange = new IssueChange(changeset);
        			issuechange.addBuild(build);
        			
        			changes.put(id, issuechange);
        		} else {
        			issuechange.addBuild(build);
        		}
        	}
        }
        // The result follows the order in which changesets first appear across the input builds.
        return new IssueChanges(changes.values());
    }

    public List getActions(Issue issue, User user) {
    	// Required before the fetch, so the stylesheet and script load for both the changes and
    	// the error message.
    	webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-css");
    	webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-js");
    	
        try {
            List<RestResult<List<BuildChangeset>>> allchanges = qbManager.getIssueChanges(issue);
            // The order is resolved here but applied only after merging, because merging sets the
            // first-seen order that is then reversed as a whole.
            boolean isDesc = !isSortingActionsInAscendingOrder();
            
            List<RestResult<IssueChanges>> rr = mergeChanges(allchanges);
            logger.debug("Merged changes total: " + rr.size());
            
            // Only each server's list is reversed; the order of servers in rr stays as fetched.
            if (isDesc) {
            	for (RestResult<IssueChanges> each : rr) {
            		IssueChanges changes = each.getResult();
                	// changes serves only as the null check; the reversal reads getResult again
                	// from the same entry and reverses that IssueChanges list in place.
                	if (changes != null) 
                		Collections.reverse(each.getResult());
            	}
            }
            
            IssueChangesAction action = new IssueChangesAction(rr, super.descriptor);
            return Lists.newArrayList(action);
        } catch (Exception e) {
        	logger.error("Retrieve changes failed.", e);
            // The exception message is HTML-escaped because it is concatenated into HTML markup.
            GenericMessageAction action = new FeedbackAction("<h3>Retrive Changes Failed!</h3>" +
            		"<p>" + StringEscapeUtils.escapeHtml(e.getMessage()) + "</p>", FeedbackAction.Level.ERROR);
            return Lists.newArrayList(action);
        }
    }

    public boolean showPanel(Issue issue, User user) {
        // The permission check runs first, so a user who fails it never triggers the project
        // association lookup.
        if (!permissionManager.hasPermission(29, issue, user))
            return false;

        String projectKey = issue.getProjectObject().getKey();
        return this.qbManager.isProjectAssociated(projectKey);
    }
    
	/**
	 * Anything but a case-insensitive "desc", including a null order, counts as ascending. An
	 * exception while obtaining ViewIssue or reading the order also falls back to ascending.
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
	 * A non-blank actionOrder parameter wins and is remembered in the session, unless it equals
	 * the default, in which case the session value is cleared. Without the parameter, a non-blank
	 * session value is used, else the default. Example: default "asc" and ?actionOrder=desc
	 * returns "desc" now and on later requests without the parameter.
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

	/**
	 * @return the permissionManager
	 */
	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	/**
	 * @return the webResourceManager
	 */
	public WebResourceManager getWebResourceManager() {
		return webResourceManager;
	}
}
