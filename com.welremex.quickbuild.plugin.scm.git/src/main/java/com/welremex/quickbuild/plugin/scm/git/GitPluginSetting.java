/*
 * Holds the plugin-wide git settings, which are the executable path and the revision id length (10
 * by default), and exposes both to the editor and to scripts. get fetches the stored instance
 * through PluginSettingHelper. migrate1 upgrades stored setting documents by adding an idLength
 * element with the same default of 10, so older documents gain a value that matches the field's
 * initial value.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.util.Stack;

import org.dom4j.Element;

@ScriptApi
public class GitPluginSetting {
	private String gitExePath;
	
	private int idLength = 10;
	
	@Editable(order=100, name="Git Executable Path", description="Specify path to git executable. "
			+ "For example: <b>/usr/local/bin/git</b>")
	@ScriptApi("Get path to git executable. Null if not specified.")
	@Scriptable
	public String getGitExePath() {
		return gitExePath;
	}

	public void setGitExePath(String gitExecutablePath) {
		this.gitExePath = gitExecutablePath;
	}
	
	public static GitPluginSetting get() {
		return (GitPluginSetting) PluginSettingHelper.getSetting(GitPlugin.class, true);
	}
	
	@Editable(order=200, name="Revision Id Length", description="Specify the length of revision id.")
	@ScriptApi("Get the length of revision id")
	@Scriptable
	public int getIdLength() {
		return idLength;
	}

	public void setIdLength(int idLength) {
		this.idLength = idLength;
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement();
		element.addElement("idLength").setText("10");
	}
}
