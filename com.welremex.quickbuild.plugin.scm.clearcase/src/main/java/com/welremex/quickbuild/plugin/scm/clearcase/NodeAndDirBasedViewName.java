/*
 * Generates a view name from the local grid node's host name and an id assigned for the view
 * provider's root directory, and caches it per instance. Spaces are then replaced with
 * underscores, so the name holds no spaces.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.util.FileUtils;

import org.springframework.util.StringUtils;

@Editable(name="Auto-generated safe name based on node and root directory", order=100)
public class NodeAndDirBasedViewName implements ViewNameProvider {

	private static final long serialVersionUID = 1L;

	private NewSnapshotViewProvider viewProvider;
	
	/**
	 * Transient, so the name is recomputed after deserialization.
	 */
	private transient String viewName;
	
	public NodeAndDirBasedViewName(NewSnapshotViewProvider viewProvider) {
		this.viewProvider = viewProvider;
	}
	
	@ScriptApi("Get associated view provider object.")
	public NewSnapshotViewProvider getRepository() {
		return viewProvider;
	}

	@Override
	@ScriptApi("Get name of the view.")
	public String getViewName() {
		if (viewName == null) {
			Grid grid = Quickbuild.getInstance(Grid.class);
			GridNode node = grid.getLocalNode();
			// For example, host "build host" with id 7 gives "qb-build host-7", which becomes
			// "qb-build_host-7" after the replace below; once cached, later root path changes
			// leave the name as it was.
			viewName = "qb-" + node.getHostName() + "-" + FileUtils.assignIdFor(viewProvider.getRootDir());
			viewName = StringUtils.replace(viewName, " ", "_");
		}
		
		return viewName;
	}

}
