/*
 * Lists all configured QuickBuild servers for the admin page, ordered by id.
 */
package com.welremex.quickbuild.addons.jira.action;

import com.atlassian.plugin.webresource.WebResourceManager;
import com.welremex.quickbuild.addons.jira.QuickBuildManager;
import com.welremex.quickbuild.addons.jira.service.QuickBuild;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewQuickBuildServersAction extends QuickBuildActionSupport {
    private static final long serialVersionUID = 1L;

    public ViewQuickBuildServersAction(QuickBuildManager manager, WebResourceManager webResourceManager) {
        super(manager, webResourceManager);
    }

    public Collection<QuickBuild> getServers() {
        // Sorting a new list leaves the manager's own collection in its order; ids 3, 1, 2 come
        // out as 1, 2, 3.
        List<QuickBuild> servers = new ArrayList<QuickBuild>(getManager().getServers());
        Collections.sort(servers, new Comparator<QuickBuild>() {
            public int compare(QuickBuild lhs, QuickBuild rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }
        });
        return servers;
    }
}
