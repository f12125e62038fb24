/*
 * Defines a step action that cleans one configured directory on the node running the step,
 * resolving the directory against the configured workspace directory at execute time and handing
 * the result to FileUtils.cleanDir.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Clean specified directory on current node", order=20)
@Current(Step.class)
public class CleanDirectory implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	private String directory;
	
	@Editable(description="Specify the directory to clean. A non-absolute path is considered "
			+ "to be relative to the workspace.")
	@Scriptable
	@NotEmpty
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Override
	public void execute(Step step) {
		// The path is resolved on every call, so an edited directory takes effect on the next run;
		// unlike DeleteFiles, nothing checks that the directory exists before cleaning.
		FileUtils.cleanDir(FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getDirectory()));
	}

}
