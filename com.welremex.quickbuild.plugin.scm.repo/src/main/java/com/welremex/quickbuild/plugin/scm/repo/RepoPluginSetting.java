/*
 * Holds the plugin-wide path to the repo executable, which is offered for editing and scripting
 * through the getter's annotations. get fetches the stored setting for RepoPlugin through the
 * plugin setting helper.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

@ScriptApi
public class RepoPluginSetting {

    /**
     * Null until set; the getter returns it as is, with no default applied.
     */
    private String repoExePath;

    @Editable(order = 100, name = "Repo Executable Path", description = "Specify path to repo executable. For example: <b>/usr/local/bin/repo</b>")
    @ScriptApi("Get path to repo executable. Null if not specified.")
    @Scriptable
    public String getRepoExePath() {
        return repoExePath;
    }

    public void setRepoExePath(String repoExePath) {
        this.repoExePath = repoExePath;
    }

    public static RepoPluginSetting get() {
        return (RepoPluginSetting) PluginSettingHelper.getSetting(RepoPlugin.class, true);
    }

}
