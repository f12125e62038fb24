/*
 * Adapts the git change log consumer to one project of a repo workspace. The changesets and
 * modifications it creates carry the project name. The path of each modification is prefixed with
 * the project's path.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.plugin.scm.git.UserSchema;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import org.apache.commons.lang.StringUtils;

public class ChangeLogConsumer extends com.welremex.quickbuild.plugin.scm.git.ChangeLogConsumer {
	private final String projectName;
	private final String projectPath;
	
	public ChangeLogConsumer(String projectName, String projectPath, UserSchema schema) {
		super(schema);
		this.projectName = projectName;
		this.projectPath = projectPath;
	}

	protected Changeset createChangeset() {
		return new RepoChangeset(projectName); 
	}

	protected Modification createModification() {
		return new RepoModification(projectName);
	}

	protected void updateModification(Modification modification) {
		String path = modification.getPath();
		// Trailing slashes and backslashes are stripped from projectPath before joining, so
		// projectPath "src/app/" and path "Main.java" give "src/app/Main.java" with no doubled
		// separator.
		modification.setPath(StringUtils.stripEnd(projectPath, "/\\") + "/" + path);
	}
}
