/*
 * Shared base for the admin actions: holds the QuickBuildManager, asks for the plugin stylesheet
 * when an action is built, and treats global ADMINISTER as the permission every action checks. Its
 * doDefault shows the form only to administrators.
 */
package com.welremex.quickbuild.addons.jira.action;

import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;

import org.apache.commons.lang.StringEscapeUtils;

public class QuickBuildActionSupport extends JiraWebActionSupport {
    private static final long serialVersionUID = 1L;
    
    private final QuickBuildManager manager;

    public QuickBuildActionSupport(QuickBuildManager manager, WebResourceManager webResourceManager) {
        this.manager = manager;
        
        // Requested in the constructor so every page rendered by a subclass gets the stylesheet
        // without asking for it itself.
        webResourceManager.requireResource("com.welremex.quickbuild.addons.jira.jira-quickbuild-plugin:quickbuild-css");
    }

    public boolean hasPermissions() {
        return isHasPermission(Permissions.ADMINISTER);
    }

    @Override
    public String doDefault() {
        // INPUT renders the form; anyone without admin rights gets the permission-violation result
        // instead.
        return hasPermissions() ? INPUT : PERMISSION_VIOLATION_RESULT;
    }
    
    /**
     * Lets the view escape values it places inside JavaScript.
     */
    public String escapeJavaScript(String js) {
        return StringEscapeUtils.escapeJavaScript(js);
    }

    public QuickBuildManager getManager() {
        return manager;
    }
}
