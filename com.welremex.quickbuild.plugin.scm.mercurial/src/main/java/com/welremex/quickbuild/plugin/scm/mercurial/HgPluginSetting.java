/*
 * Global Mercurial plugin settings, edited in the UI and readable from scripts: the hg executable
 * path and the length used for revision ids. get() loads the stored instance through
 * PluginSettingHelper.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.util.Stack;

import org.dom4j.Element;

@ScriptApi
public class HgPluginSetting {

	private String hgExePath;
	
    /**
     * Defaults to 10, the same value migrate1 writes into stored settings.
     */
    private int idLength = 10;
    
    @Editable(order=100, name="Hg Executable Path", 
            description="Specify path to hg executable. For example: "
            		+ "<b>/usr/local/bin/hg</b>")
    @ScriptApi("Get path to hg executable. Null if not specified.")
    @Scriptable
    public String getHgExePath() {
        return hgExePath;
    }

    public void setHgExePath(String hgExePath) {
        this.hgExePath = hgExePath;
    }
    
    @Editable(order=200, name="Revision Id Length", 
            description="Specify the length of revision id.")
    @ScriptApi("Get the length of revision id")
    @Scriptable
    public int getIdLength() {
        return idLength;
    }

    public void setIdLength(int idLength) {
        this.idLength = idLength;
    }

    public static HgPluginSetting get() {
        return PluginSettingHelper.getSetting(HgPlugin.class, true);
    }
    
	@SuppressWarnings("unused")
    private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
        Element root = dom.getRootElement();
        root.addElement("idLength").setText("10");
    }
    
}
