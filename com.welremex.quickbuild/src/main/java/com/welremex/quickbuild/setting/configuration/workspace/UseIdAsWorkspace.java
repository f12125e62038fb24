/*
 * Places a configuration's workspace in a directory named after its id under the global workspace
 * directory. It also stores a flag, true by default, that the editor presents as whether to remove
 * that workspace when the configuration is deleted.
 */
package com.welremex.quickbuild.setting.configuration.workspace;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

import java.io.File;

@Editable(name="Use configuration id to identify workspace directory", order=20)
public class UseIdAsWorkspace implements WorkspaceSetting {

	private static final long serialVersionUID = 1L;

	private boolean removeWorkspaceUponDeletion = true;
	
	@Override
	public String getLocation(Configuration configuration) {
		// Always an absolute path: id 42 with workspace dir /ws gives /ws/42. A null id makes
		// toString throw NullPointerException.
		return new File(Quickbuild.getInstance().getWorkspaceDir(), configuration.getId().toString()).getAbsolutePath();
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
