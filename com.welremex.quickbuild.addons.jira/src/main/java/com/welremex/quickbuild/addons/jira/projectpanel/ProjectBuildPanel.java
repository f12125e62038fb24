/*
 * A JIRA project tab that lists recent QuickBuild builds for the project being browsed. showPanel
 * decides whether the tab appears at all. getHtml loads the plugin stylesheet, asks
 * QuickBuildManager for the project's build results, and renders the descriptor's "view" template.
 * The template receives the results as "buildsets", this panel as "action" so it can call
 * getQuickBuild, and a Utils instance as "qbutils".
 */
package com.welremex.quickbuild.addons.jira.projectpanel;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.RestResult;
import com.welremex.quickbuild.addons.jira.model.BuildSet;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectBuildPanel extends AbstractProjectTabPanel implements ProjectTabPanel {
    private final QuickBuildManager qbManager;
	private final PermissionManager permissionManager;
	private final WebResourceManager webResourceManager;

	public ProjectBuildPanel(
		JiraAuthenticationContext jiraAuthenticationContext, 
		PermissionManager permissionManager,
		QuickBuildManager qbManager, 
		WebResourceManager webResourceManager) {
		
		super(jiraAuthenticationContext);
		
		this.qbManager = qbManager;
		this.permissionManager = permissionManager;
		this.webResourceManager = webResourceManager;
	}
	
    public String getHtml(BrowseContext browseContext) {
		// The key names a web resource declared by this plugin, so its stylesheet is included in
		// the page that shows the panel.
		webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-css");
        Project project = browseContext.getProject();
        Map<String, Object> params = new HashMap<String, Object>();
        
        // Each entry wraps a BuildSet in a RestResult, and the template reads the list under the
        // name "buildsets".
        List<RestResult<BuildSet>> builds = qbManager.getProjectBuilds(project);
        
        params.put("buildsets", builds);
        params.put("action", this);
        params.put("qbutils", new Utils());
        
        return descriptor.getHtml("view", params);
    }

	public QuickBuild getQuickBuild(Long serverId) {
		// Lets the template turn a server id back into its QuickBuild record through the manager.
		return qbManager.get(serverId);
	}

	public boolean showPanel(BrowseContext browseContext) {
		// show the panel only if the user has permission 29 on the project and this JIRA project
		// is associated with QuickBuild configuration
		return permissionManager.hasPermission(29, browseContext.getProject(),
				browseContext.getUser())
				&& qbManager.isProjectAssociated(browseContext.getProject().getKey());
	}
}
