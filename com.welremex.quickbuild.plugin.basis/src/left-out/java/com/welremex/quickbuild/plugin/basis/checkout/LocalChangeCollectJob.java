/*
 * Runs on the requester's agent and gathers the local change of one named repository into a temp
 * "local_change" directory. The result is an "info" file listing add, delete and modify paths,
 * plus a "store" directory of file contents, and it is sent to the task node's workspace under
 * local_change/<repository name>. All of this happens under a lock on the ProofBuildSupport class,
 * because every job on the node shares the same temp directory.
 */
package com.welremex.quickbuild.plugin.basis.checkout;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.StepAwareJob;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang.Validate;

public class LocalChangeCollectJob extends StepAwareJob {

	private static final long serialVersionUID = 1L;
	
	private String repositoryName;
	
	public LocalChangeCollectJob(String taskId, Build build, StepPath stepPath, String repositoryName) {
		super(taskId, build, stepPath);
		this.repositoryName = repositoryName;
	}

	@Override
	protected void executeStepAwareJob() {
		/*
		 * Lock on ProofBuildSupport class so that local change collection is
		 * serialized across all jobs on this node.
		 */
		synchronized(ProofBuildSupport.class) {
			// The shared directory is emptied or created first so files from an earlier collection
			// are not sent with this one.
			File changeDir = new File(Bootstrap.getTempDir(), "local_change");
			if (changeDir.exists())
				FileUtils.cleanDir(changeDir);
			else 
				FileUtils.createDir(changeDir);
			File changeStoreDir = new File(changeDir, "store");

			Repository repository = getBuild().getRepository(repositoryName);
			// Validate.notNull throws IllegalArgumentException if the build has no such repository
			// or the repository has no proof build support.
			Validate.notNull(repository);
			@SuppressWarnings("unchecked")
			ProofBuildSupport<?> proofBuildSupport = repository.getProofBuildSupport();
			Validate.notNull(proofBuildSupport);
			
			Context.getLogger().info("Getting local change...");

			// The support fills the store directory and returns the path lists written to "info"
			// below.
			LocalChange change = proofBuildSupport.getLocalChange(changeStoreDir);
			if (Context.getLogger().isDebugEnabled()) {
				Context.getLogger().debug("Local change:");
				for (String addPath: change.getAddPaths())
					Context.getLogger().debug("***** ADD: " + addPath);
				for (String deletePath: change.getDeletePaths())
					Context.getLogger().debug("***** DELETE: " + deletePath);
				for (String modifyPath: change.getModifyPaths())
					Context.getLogger().debug("***** MODIFY: " + modifyPath);
			}
			
			BeanUtils.writeFile(change, new File(changeDir, "info"));
			
			GridNode localNode = Grid.instance.getLocalNode();
			String changeDirPathAtTaskNode = 
					getTaskNode().getWorkspaceDir(getBuild().getConfiguration().getId()) 
					+ "/" + "local_change" + "/" + repositoryName;
			// The target is removed first so stale files from a previous collection do not mix
			// with the new ones.
			getTaskNode().deleteDir(changeDirPathAtTaskNode);
			
			// The pattern turns off default excludes so every collected file is copied, not only
			// those outside the default exclude set.
			Grid.instance.transferFiles(localNode, changeDir.getAbsolutePath(), "**,defaultexcludes=no", 
					getTaskNode(), changeDirPathAtTaskNode, false, false, null, null);
		}
	}

	/**
	 * Read by LocalChangeCollectTask.reduce to find where the change was delivered.
	 */
	public String getReposioryName() {
		return repositoryName;
	}

}
