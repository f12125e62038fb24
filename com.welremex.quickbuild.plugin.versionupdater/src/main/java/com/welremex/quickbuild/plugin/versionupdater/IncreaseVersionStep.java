/*
 * Bumps the patch number of the Bundle-Version in the manifest of each plugin changed by the
 * current build. run gathers the modifications from all of the build's changesets and maps each
 * path to a plugin directory name with getPluginName. The names are collected without duplicates.
 * For each name it looks for name/META-INF/MANIFEST.MF under the workspace; a missing manifest is
 * logged and skipped, and a present one is rewritten by updateBundleVersion.
 */
package com.welremex.quickbuild.plugin.versionupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@Editable(name="Update Plugin Versions", category="Misc", description="This step increases versions of changed "
		+ "QuickBuild plugins.")
public class IncreaseVersionStep extends Step {

	private static final long serialVersionUID = 1L;

	@Override
	public void run() {
		Build build = Context.getBuild();
		List<BuildChangeset> changes = build.getChanges();
		
		List<Modification> modifications = new ArrayList<>();
		File workspace = build.getConfiguration().getWorkspaceDir();

		for (BuildChangeset changeset: changes) {
			modifications.addAll(changeset.getModifications());
		}
		
		// A set, so a plugin touched by several modifications is updated only once per run.
		Set<String> names = new HashSet<>();
		for (Modification modification: modifications) {
			String path = modification.getPath();
			String name = getPluginName(path);
			// Paths outside any plugin package yield null and are dropped here.
			if (!StringUtils.isBlank(name))
				names.add(getPluginName(path));
		}
		
		for (String name: names) {
			// The plugin name is used as a top-level directory of the workspace.
			File file = new File(workspace, name + "/META-INF/MANIFEST.MF");
			if (!file.exists()) {
				Context.getLogger().warn("Can't find MANIFEST file: " + file);
			} else {
				updateBundleVersion(file);
				Context.getLogger().warn("Update meta-info for plugin " + name + " finished.");
			}
		}
	}
	
	/**
	 * Only the first Bundle-Version line is changed. The file is written only when such a line
	 * exists; otherwise it is left untouched.
	 */
	private void updateBundleVersion(File file) {
		List<String> lines = FileUtils.readFileAsLines(file);
		for (int i=0; i<lines.size(); i++) {
			String line = lines.get(i);
			if (line.startsWith("Bundle-Version")) {
				// The text after the colon, tokens[1], is the version string.
				String[] tokens = StringUtils.split(line, ':');
				String from = tokens[1].trim();
				
				// increase the third (patch) part of the version
				tokens = StringUtils.split(from, '.');
				int patchVersion = Integer.valueOf(tokens[2]);
				patchVersion++;
				// For example, "1.2.3.qualifier" splits into four parts and becomes
				// "1.2.4.qualifier", and "1.2.9" becomes "1.2.10"; parts after the third are
				// joined back unchanged.
				String to = new StringBuffer().append(tokens[0])
						.append('.').append(tokens[1])
						.append('.').append(String.valueOf(patchVersion))
						.append(tokens.length > 3 ? "." + StringUtils.join(tokens, '.', 3, tokens.length) : "")
						.toString();
				// The line is rebuilt with a single space after the colon, whatever spacing it had
				// before.
				line = "Bundle-Version: " + to;
				lines.set(i, line);
				FileUtils.writeFile(file, lines);
				break;
			}
		}
	}
	
	// returns the path segment starting with the plugin package name, or null if there is none
	private String getPluginName(String path) {
		int pos = path.indexOf("com.welremex.quickbuild");
		if (pos >= 0) {
			String name = path.substring(pos);
			// For example, "trunk/com.welremex.quickbuild.foo/src/A.java" gives
			// "com.welremex.quickbuild.foo"; with no slash, the rest of the path is kept.
			pos = name.indexOf('/');
			if (pos > 0) {
				name = name.substring(0, pos);
			}
			return name;
		} else {
			return null;
		}
	}
}
