/*
 * Builds a client name from the local grid node's host name and an id that FileUtils assigns to
 * the repository root directory. The name is computed once per instance and cached.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.util.FileUtils;

import org.springframework.util.StringUtils;

@Editable(name="Auto-generated safe name based on node and root directory", order=100)
public class NodeAndDirBasedClientName implements ClientNameProvider {
	
	private static final long serialVersionUID = 1L;
	
	private PerforceRepository repository;
	
	/**
	 * Transient, so a deserialized instance recomputes the name on its first call.
	 */
	private transient String clientName;

	public NodeAndDirBasedClientName(PerforceRepository repository) {
		this.repository = repository;
	}

	@ScriptApi("Get associated repository object.")
	public PerforceRepository getRepository() {
		return repository;
	}

	@Override
	@ScriptApi("Get name of the client.")
	public String getClientName() {
		// Computed lazily on the first call, e.g. host 'build box' gives 'qb-build_box-<id>',
		// because spaces become underscores.
		if (clientName == null) {
			GridNode node = Quickbuild.getInstance(Grid.class).getLocalNode();
			clientName = "qb-" + node.getHostName() + "-" + FileUtils.assignIdFor(repository.getRootDir());
			clientName = StringUtils.replace(clientName, " ", "_");
		}
		return clientName;
	}

}
