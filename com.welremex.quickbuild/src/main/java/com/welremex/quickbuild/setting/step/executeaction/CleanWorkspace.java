/*
 * Defines a step action that cleans the whole configured workspace directory on the current node.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

@Editable(name="Clean workspace on current node", order=10)
public class CleanWorkspace implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(Step step) {
		// No path or setting is involved; the workspace directory from the configuration is
		// cleaned directly.
		FileUtils.cleanDir(Context.getConfiguration().getWorkspaceDir());
	}

}
