/*
 * Navigates workspace files by listing a file's children and finding its parent.
 */
package com.welremex.quickbuild.grid;

import java.util.List;

public interface WorkspaceBrowser {

	List<WorkspaceFile> getChildren(WorkspaceFile parent);
	
	WorkspaceFile getParent(WorkspaceFile child);
	
}
