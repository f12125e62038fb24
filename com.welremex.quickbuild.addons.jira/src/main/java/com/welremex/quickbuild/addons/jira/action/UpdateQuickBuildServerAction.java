/*
 * Edits an existing QuickBuild server by reusing the add form and its fields. doDefault loads the
 * stored server by id, fills the form state from it and turns its project associations into
 * key=value lines. doValidation adds checks for a missing or unknown id and for a rename onto a
 * name already in use. doExecute sets the id on the edited object, reparses the mapping, copies
 * the password in and hands the result to the manager's update.
 */
package com.welremex.quickbuild.addons.jira.action;

import com.atlassian.plugin.webresource.WebResourceManager;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.util.Map;

public class UpdateQuickBuildServerAction extends AddQuickBuildServerAction {
    private static final long serialVersionUID = 1L;
    
    /**
     * -1 means the request carried no server id; both doValidation and doExecute test for it.
     */
    private Long quickbuildServerId = -1L;
    
    public UpdateQuickBuildServerAction(QuickBuildManager manager, WebResourceManager webResourceManager) {
        super(manager, webResourceManager);
    }
    
    @Override
    public String doDefault() {
        if (super.doDefault().equals(ERROR))
            return ERROR;
        
        // Permission is checked here before the stored server is read.
        if (!hasPermissions())
            return PERMISSION_VIOLATION_RESULT;
        
        QuickBuild serverToEdit = getManager().get(quickbuildServerId);
        
        if (serverToEdit == null)
            return getRedirect("ViewQuickBuildServers.jspa");

        // The form works on a new QuickBuild built from the stored one, and password and mapping
        // are loaded into the separate fields the form binds to.
        server = new QuickBuild(serverToEdit);
        password = server.getPassword();
        projectMapping = getAssociations(server);
        
        return INPUT;
    }
    
    /**
     * Builds one "key=value" line per association, e.g. {A=/x, B=/y} gives "A=/x\nB=/y"; trim
     * drops the last newline, an empty map gives "", and line order follows the map's iteration
     * order.
     */
    protected String getAssociations(QuickBuild server) {
        Map<String, String> map = server.getProjectPathAssociations();
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            sb.append(key).append('=').append(map.get(key)).append("\n");
        }
        return sb.toString().trim();
    }

    @Override
    public void doValidation() {
        super.doValidation();
        
        // If quickbuild server id is not specified, complains.
        if (quickbuildServerId == -1) {
            addErrorMessage("QuickBuild id is missing.");
            return;
        }

        QuickBuild original = getManager().get(quickbuildServerId);
        
        // If quickbuild server with the same id can't be found, complains.
        if (original == null) {
            addErrorMessage("Can't find this QuickBuild server. Maybe already deleted by others.");
            return;
        }
        
        // If the new name has been defined by us already, complains.
        if (!original.getName().equalsIgnoreCase(server.getName())) {
            if (getManager().hasServer(server.getName()))
                addError("name", "The server name has been defined already.");
        }
    }
    
    @Override
    public String doExecute() {
        if (!hasPermissions())
            return PERMISSION_VIOLATION_RESULT;
        
        if (hasAnyErrors())
            return ERROR;
        
        if (quickbuildServerId == -1)
            return this.getRedirect("ViewQuickBuildServers.jspa");
        
        // Switch to edit mode
        server.setId(quickbuildServerId);

        // Unlike adding, the mapping is always replaced here, even when the text area is empty.
        server.setProjectPathAssociations(Utils.stringToMap(projectMapping));
        server.setPassword(password);
        
        getManager().update(server);

        return this.getRedirect("ViewQuickBuildServers.jspa");
    }

    public Long getQuickbuildServerId() {
        return quickbuildServerId;
    }

    public void setQuickbuildServerId(Long quickbuildServerId) {
        this.quickbuildServerId = quickbuildServerId;
    }
}
