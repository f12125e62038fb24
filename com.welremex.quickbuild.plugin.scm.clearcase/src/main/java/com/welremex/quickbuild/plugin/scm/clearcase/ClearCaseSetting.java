/*
 * Plugin-wide setting that holds the path to the cleartool executable and can be edited and read
 * from scripts. It has no default, so the getter returns null until a path is set.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

@ScriptApi("Global settings for ClearCase.")
public class ClearCaseSetting {

    private String cleartoolPath;
    
    @Editable(order=100, description=
            "Specify path to the cleartool executable. For example: " + 
            "<b>C:\\Program Files\\Rational\\ClearCase\\bin\\cleartool.exe</b>")
    @ScriptApi("Get cleartool executable path. Null if not specified.")
    @Scriptable
    public String getCleartoolPath() {
        return cleartoolPath;
    }

    public void setCleartoolPath(String cleartoolPath) {
        this.cleartoolPath = cleartoolPath;
    }

}
