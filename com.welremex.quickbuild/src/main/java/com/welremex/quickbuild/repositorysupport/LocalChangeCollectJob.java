/*
 * Runs on a grid node to collect the uncommitted change of one build repository through its proof
 * build support. It rebuilds a temp local_change directory, lets the support fill its store folder
 * and return the change, writes the change bean to an info file, and copies the whole directory to
 * the task node's workspace under local_change/<repository>. Both the repository and its proof
 * build support must exist or Validate throws.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.StepAwareJob;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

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
		// Every job in this JVM uses the same temp local_change directory, so runs are serialized
		// on the class lock.
		synchronized (ProofBuildSupport.class) {
			File changeDir = new File(Bootstrap.getTempDir(), "local_change");
			// An existing directory is emptied so that nothing left from an earlier repository
			// mixes into this change.
			if (changeDir.exists())
				FileUtils.cleanDir(changeDir);
			else
				FileUtils.createDir(changeDir);
			
			File changeStoreDir = new File(changeDir, "store");
			
			Repository repository = getBuild().getRepository(repositoryName);
			Validate.notNull(repository);
			ProofBuildSupport proofBuildSupport = repository.getProofBuildSupport();
			Validate.notNull(proofBuildSupport);
			
			Context.getLogger().info("Getting local change...");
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
			String changeDirPathAtTaskNode = getTaskNode().getWorkspaceDir(getBuild().getConfiguration().getId()) + "/" 
						+ "local_change" + "/" + repositoryName;
			// The target is deleted first so files from a previous collection do not remain beside
			// the new ones.
			getTaskNode().deleteDir(changeDirPathAtTaskNode);
			// The pattern also turns off default excludes, so the transfer is not limited by the
			// default exclude list.
			Grid.instance.transferFiles(localNode, changeDir.getAbsolutePath(), "**,defaultexcludes=no", 
					getTaskNode(), changeDirPathAtTaskNode, false, false, null, null);
		}
	}

	public String getReposioryName() {
		return repositoryName;
	}

}
