/*
 * Builds a TFS workspace name from the local grid node's host name and the repository working
 * directory. The name is computed on the first request and then cached. Its shape is 'qb-' + host
 * + '-' + an IdManager id, with spaces then replaced by underscores.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.IdManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.util.FileUtils;

import java.io.IOException;

import org.springframework.util.StringUtils;

@Editable(name="Auto-generated workspace name based on node and dest path", order=100)
public class NodeAndDirBasedWorkspaceName implements WorkspaceNameProvider {

	private static final long serialVersionUID = 1L;
	
	private TfsRepository repository;
	
	/**
	 * Transient, so a deserialized instance computes the name again.
	 */
	private transient String workspaceName;
	
	public NodeAndDirBasedWorkspaceName(TfsRepository repository) {
		this.repository = repository;
	}
	
	@ScriptApi("Get associated repository object.")
	public TfsRepository getRepository() {
		return repository;
	}
	
	@Override
	@ScriptApi("Get the generated workspace name.")
	public String getWorkspaceName() {
		if (workspaceName == null) {
			GridNode node = Quickbuild.getInstance(Grid.class).getLocalNode();
			workspaceName = "qb-" + node.getHostName() + "-";
			try {
				String canonicalPath = repository.getWorkingDir().getCanonicalPath();
				String installPath = Bootstrap.installDir.getAbsolutePath();
				String relativePath = FileUtils.getRelativePath(canonicalPath, installPath);
				IdManager idManager = Quickbuild.getInstance(IdManager.class);
				// Inside the install dir, the id is keyed by server port plus relative path, so
				// installs on different ports get different keys. Otherwise it is keyed by the
				// canonical path.
				if (relativePath != null) {
					workspaceName += idManager.getId(String.valueOf(Bootstrap.getPort()) + ":" + relativePath);
				} else {
					workspaceName += idManager.getId(canonicalPath);
				}

				// Example: host 'build box' gives 'qb-build_box-' followed by the id.
				workspaceName = StringUtils.replace(workspaceName, " ", "_");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
		return workspaceName;
	}
}
