/*
 * Lets a step run only when a configured file or directory path exists, resolving relative paths
 * against the current configuration's workspace.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;

import java.io.File;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified path exists", order=46)
@Current(Step.class)
public class FileExistExecuteCondition implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	private String path;

	@Editable(description="Specify path to check. Non-absolute path is considered to be relative "
			    + "to workspace of current configuration")
	@NotEmpty
	@Scriptable
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public boolean satisfied(Step step) {
		String path = getPath();
		File file = new File(path);
		// Example: the path "out/app.jar" is relative, so it becomes workspaceDir/out/app.jar; an
		// absolute path is checked as given.
		if (!file.isAbsolute()) {
			file = new File(Context.getConfiguration().getWorkspaceDir(), path);
		}
		// File.exists is true for directories as well as for files.
		return file.exists();
	}

}
