package com.welremex.quickbuild.addons.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.welremex.quickbuild.addons.jira.model.BuildChangeset;
import com.welremex.quickbuild.addons.jira.model.BuildSet;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;

import java.util.Collection;
import java.util.List;

/**
 * Registry of configured QuickBuild servers, plus queries that fetch builds and changes from those
 * servers for Jira projects and issues.
 */
public interface QuickBuildManager {
    public Collection<QuickBuild> getServers();
    
    public QuickBuild get(String name);
    /**
     * Lookup by numeric id; the actions treat a null return as an unknown or deleted server.
     */
    public QuickBuild get(Long id);
    
    public boolean hasServer(String name);
    
    public void add(QuickBuild server);
    public void update(QuickBuild server);
    public void remove(Long id);

    /**
     * Returns whether specified project is associated with a QuickBuild server.
     */
    public boolean isProjectAssociated(String projectKey);
    
    /**
     * Get builds associated with specified project from QuickBuild server(s).
     */
    public List<RestResult<BuildSet>> getProjectBuilds(Project project);
    
    /**
     * Get builds for specified issue from QuickBuild server(s).
     */
    public List<RestResult<BuildSet>> getIssueBuilds(Issue issue);
    /**
     * Returns the issue's changesets, each wrapped in a RestResult like the build queries.
     */
    public List<RestResult<List<BuildChangeset>>> getIssueChanges(Issue issue);
}
