/*
 * Deletes a QuickBuild server in two steps: doDefault looks up the server by id so the
 * confirmation page can show it, and doExecute removes it. Both steps require admin permission and
 * go back to the server list when done or when the id matches no server.
 */
package com.welremex.quickbuild.addons.jira.action;

import com.atlassian.plugin.webresource.WebResourceManager;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;

public class DeleteQuickBuildServerAction extends QuickBuildActionSupport {
    private static final long serialVersionUID = 1L;
    
    /**
     * -1 stands for no id submitted.
     */
    private Long quickbuildServerId = -1L;
    
    private QuickBuild server;

    public DeleteQuickBuildServerAction(QuickBuildManager manager, WebResourceManager webResourceManager) {
        super(manager, webResourceManager);
    }
    
    @Override
    public String doDefault() {
        if (!this.hasPermissions())
            return PERMISSION_VIOLATION_RESULT;

        server = getManager().get(quickbuildServerId);
        // An unknown id leads back to the list instead of a confirmation page with no server.
        if (server == null)
            return getRedirect("ViewQuickBuildServers.jspa");

        // The base doDefault rechecks permission and returns INPUT to show the confirmation page.
        return super.doDefault();
    }
    
    @Override
    public String doExecute() {
        if (!this.hasPermissions())
            return PERMISSION_VIOLATION_RESULT;

        // The id is passed to the manager as submitted, without a second lookup.
        getManager().remove(quickbuildServerId);
        return getRedirect("ViewQuickBuildServers.jspa");
    }

    public Long getQuickbuildServerId() {
        return quickbuildServerId;
    }

    public void setQuickbuildServerId(Long quickbuildServerId) {
        this.quickbuildServerId = quickbuildServerId;
    }

    public QuickBuild getServer() {
        return server;
    }
    
    public void setServer(QuickBuild server) {
        this.server = server;
    }
}
