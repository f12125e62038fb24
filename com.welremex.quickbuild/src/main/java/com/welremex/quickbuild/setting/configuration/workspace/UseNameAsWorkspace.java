/*
 * Identifies a configuration's workspace by the configuration's name. It also stores a flag, true
 * by default, for removing the workspace when the configuration is deleted.
 */
package com.welremex.quickbuild.setting.configuration.workspace;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Use configuration name to identify workspace directory", order=10)
public class UseNameAsWorkspace implements WorkspaceSetting {

	private static final long serialVersionUID = 1L;

	private boolean removeWorkspaceUponDeletion = true;

	@Override
	public String getLocation(Configuration configuration) {
		// Returns the bare name, a relative path with no base directory applied here, unlike the
		// id-based setting, which builds an absolute path.
		return configuration.getName();
	}
	
	@Editable(name="Remove Workspace When Delete Configuration", order=100, description="Whether or not to remove "
			+ "the workspace when configuration is deleted.")
	public boolean isRemoveWorkspaceUponDeletion() {
		return removeWorkspaceUponDeletion;
	}

	public void setRemoveWorkspaceUponDeletion(boolean removeWorkspaceUponDeletion) {
		this.removeWorkspaceUponDeletion = removeWorkspaceUponDeletion;
	}

}
