/*
 * Defines a step action that deletes the files matching a pattern string under a configured
 * directory on the current node. execute resolves the directory against the workspace directory,
 * skips the work if the result does not exist, and otherwise passes the directory and patterns to
 * FileUtils.deleteFiles.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Delete specified files on current node", order=80)
@Current(Step.class)
public class DeleteFiles implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	private String directory;
	
	private String patterns;
	
	@Editable(order=100, description="Specify the directory from which to delete files. A non-absolute path is considered "
			+ "to be relative to the workspace. If left empty, the workspace directory itself will be assumed.")
	@Scriptable
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Editable(order=200, name="Files", description="Specify patterns of files to be deleted. Patterns will be matched "
			+ "under the directory specified above." 
			+ "Refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">the file patterns reference</a> "
			+ "for details of the file patterns.")
	@Expressions({
		"all files (recursively)", "**",
		"all files (non-recursively)", "*"
	})
	@Scriptable
	@NotEmpty
	public String getPatterns() {
		return patterns;
	}

	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	@Override
	public void execute(Step step) {
		File dir = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getDirectory());
		// A directory that does not exist is skipped without error, so the action can run before
		// the directory has been created.
		if (dir.exists())
			FileUtils.deleteFiles(dir, getPatterns());
	}
	
}
