/*
 * Supplies the TFS workspace name that TfsRepository.getWorkspaceName returns.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("This class provides name of the TFS workspace.")
public interface WorkspaceNameProvider extends Serializable {
	
	@ScriptApi("Get name of the client.")
	String getWorkspaceName();
}
