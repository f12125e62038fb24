/*
 * Registers a new QuickBuild server from the admin form. Form setters write name, description,
 * host and username straight into the QuickBuild held in `server`, while password and project
 * mapping wait in their own fields until doExecute copies them in. doValidation records an error
 * for each empty required field. doExecute then stops on missing permission, on recorded errors or
 * on a name already known to the manager; otherwise it adds the server and redirects to the server
 * list. UpdateQuickBuildServerAction extends this class and reuses the same fields and validation.
 */
package com.welremex.quickbuild.addons.jira.action;

import com.atlassian.plugin.webresource.WebResourceManager;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import org.apache.commons.lang.StringUtils;

public class AddQuickBuildServerAction extends QuickBuildActionSupport {
    private static final long serialVersionUID = 1L;
    
    /**
     * Protected so the update subclass can replace it with a server built from the stored one; the
     * getters and setters below always go through whatever object is here.
     */
    protected QuickBuild server = new QuickBuild();
    protected String password;
    protected String projectMapping;

    public AddQuickBuildServerAction(QuickBuildManager manager, WebResourceManager webResourceManager) {
        super(manager, webResourceManager);
    }
    
    @Override
    public void doValidation() {
        super.doValidation();
        
        if (StringUtils.isEmpty(getName()))
            this.addError("name", "Server name is required.");

        if (StringUtils.isEmpty(getHost()))
            this.addError("host", "Host Url is required.");

        if (StringUtils.isEmpty(getUsername()))
            this.addError("username", "User name is required.");

        if (StringUtils.isEmpty(getPassword()))
            this.addError("password", "Password is required.");
    }
    
    @Override
    public String doExecute() {
        if (!hasPermissions())
            return PERMISSION_VIOLATION_RESULT;
        
        // Errors recorded by doValidation (and its subclass overrides) make execution stop here
        // before anything is stored.
        if (hasAnyErrors())
            return ERROR;
        
        // The duplicate-name check runs here rather than in doValidation, so the update subclass,
        // which overrides doExecute, does its own rename check instead.
        if (getManager().hasServer(getName())) {
            this.addError("name", "The server name has been defined already.");
            return ERROR;
        }
        
        server.setPassword(password);
        
        // With an empty mapping the new server keeps whatever associations a fresh QuickBuild
        // starts with.
        if (!StringUtils.isEmpty(projectMapping)) {
            server.setProjectPathAssociations(Utils.stringToMap(projectMapping));
        }
        
        getManager().add(server);
                
        return getRedirect("ViewQuickBuildServers.jspa");
    }

    public String getName() {
        return server.getName();
    }

    public void setName(String name) {
        server.setName(name);
    }

    public String getDescription() {
        return server.getDescription();
    }

    public void setDescription(String description) {
        server.setDescription(description);
    }

    public String getHost() {
        return server.getHost();
    }

    public void setHost(String host) {
        if (host.endsWith("/")) 
            server.setHost(host.substring(0, host.length() - 1));
        else 
            server.setHost(host);
    }

    public String getUsername() {
        return server.getUsername();
    }
    
    public void setUsername(String username) {
        server.setUsername(username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProjectMapping() {
        return projectMapping;
    }

    public void setProjectMapping(String projectMapping) {
        this.projectMapping = projectMapping;
    }
}
