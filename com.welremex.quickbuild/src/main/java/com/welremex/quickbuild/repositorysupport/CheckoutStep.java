/*
 * Checks out the chosen repository as a build step, writes its changes to the server at most once,
 * and keeps runtime data that renderCustomRuntimeData later shows as a label or a list of builds.
 * When the repository offers proof build support and its condition holds, a grid task first
 * collects a local change directory holding an "info" bean and a "store" tree. applyLocalChange
 * then applies deletions, additions and modifications to the checked-out files, saving what it
 * displaces as a revert change under the workspace's revert_change folder. Finally the local
 * change directory is copied to the build's publish directory on the server and deleted.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.dependency.DependencyInfo;
import com.welremex.quickbuild.dependency.QuickbuildRepository;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTaskFuture;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.page.build.StepBuildInfoPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.io.IOUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(
		name="Checkout", 
		order=10, 
		category="Repository", 
		description="This step can be used to check out files from specified repository.")
@ScriptApi("Checkout specified repository.")
public class CheckoutStep extends RepositoryStep {
	private static final long serialVersionUID = 1L;

	/**
	 * Overridden only to attach the editor, choice, validation and script annotations; the value
	 * comes unchanged from the superclass.
	 */
	@Override
	@Editable(name="Repository", order=500)
	@ChoiceProvider("getAvailableRepositoryNames")
	@NotEmpty
	@ScriptApi("Get name of the repository to checkout.")
	public String getRepositoryName() {
		return super.getRepositoryName();
	}

	@Override
	public void run() {
		Build build = Context.getBuild();
		Repository<?> repository = getRepository();
		// The finally block still runs when checkout throws, so changes and runtime data are
		// recorded for a failed checkout too.
		try {
			repository.checkout();
		} finally {
			// The recorded flag is set right after writing, so the same repository object never
			// sends its changes twice; nothing is sent when the configuration turns SCM change
			// recording off.
			if (!repository.isChangesRecorded() && build.getConfiguration().isRecordSCMChanges()) {
				Quickbuild.getServerService().writeChanges(
						build.getId(), repository.getName(), repository.getChanges());
				repository.setChangesRecorded(true);
			}
			
			if (repository instanceof QuickbuildRepository) {
				QuickbuildRepository qbRepo = (QuickbuildRepository) repository;
				// Only a Quickbuild repository with no server stores a list of dependency build
				// ids; with a server set, no custom data is stored at all.
				if (qbRepo.getServer() == null) {
					List<Long> buildIds = new ArrayList<>();
					for (DependencyInfo info: qbRepo.getRevision().getValue())
						buildIds.add(info.getBuildId());
					getRuntime().setCustomData(buildIds);
				}
			} else {
				// A plain string, which renderCustomRuntimeData shows as a label.
				getRuntime().setCustomData("Checkout revision: " + repository.getRevision());
			}
		}
 		
		ProofBuildSupport<?> proofBuildSupport = repository.getProofBuildSupport();
		// A null support object, such as the one FailSafeRepository returns, skips the whole proof
		// build part.
		if (proofBuildSupport != null 
				&& proofBuildSupport.getProofCondition().satisfied(repository)) {
			// The task runs on the grid, keyed by this step's path and the repository name; get()
			// blocks until it returns the directory holding the collected local change.
			GridTaskFuture<File> taskFuture = Grid.instance.execute(
					new LocalChangeCollectTask(build), 
					new Pair(getPath(), repository.getName()));
			File localChangeDir = taskFuture.get();
			File revertChangeDir = new File(Context.getConfiguration().getWorkspaceDir(), 
					"revert_change/" + repository.getName());
			FileUtils.createDir(revertChangeDir);
			
			try {
				Context.getLogger().info("Applying local change for repository '{}'...", repository.getName());
				applyLocalChange(proofBuildSupport, localChangeDir, revertChangeDir);
	
				GridNode localNode = Grid.instance.getLocalNode();
				GridNode serverNode = Grid.instance.getServerNode();
				ServerService serverService = Quickbuild.getServerService();
				String buildPublishDirAtServer = serverService.getBuildPublishDir(build.getId());
				String localChangeDirAtServer = buildPublishDirAtServer + "/" + "local_change";
				// Copies every file of the local change directory to local_change/<repository>
				// under the build's publish directory on the server.
				Grid.instance.transferFiles(localNode, localChangeDir.getAbsolutePath(), "**", serverNode, 
						localChangeDirAtServer + "/" + repository.getName(), false, false, null, localChangeDirAtServer);
			} finally {
				// The local change directory is removed whether or not applying or copying failed,
				// while the revert directory stays in the workspace.
				FileUtils.deleteDir(localChangeDir);
			}
		}
	}

	/**
	 * Moves a file or a whole tree out of the checkout into the revert store and records each
	 * removed path as an add of the revert change, so reverting puts it back. A directory is
	 * walked depth-first with a stack: each child path is deletePath followed by its path relative
	 * to deleteTarget, files are copied, and subdirectories are created and pushed. The
	 * directory's own path is added after its descendants, and only then is the tree deleted.
	 */
	private void applyDeletion(LocalChange revertChange, File revertChangeStoreDir, 
			String deletePath, File deleteTarget) {
		// make a copy of deleted file/directory
		if (deleteTarget.isFile()) {
			FileUtils.copyFile(deleteTarget, revertChange.getStoredFile(revertChangeStoreDir, deletePath), false, true);
			revertChange.getAddPaths().add(deletePath);
			FileUtils.deleteFile(deleteTarget);
		} else {
			FileUtils.createDir(revertChange.getStoredFile(revertChangeStoreDir, deletePath));
			Stack<File> descendents = new Stack<>();
			descendents.addAll(Arrays.asList(deleteTarget.listFiles()));
			while (!descendents.isEmpty()) {
				File childFile = descendents.pop();
				String childDeletePath = deletePath 
						+ FileUtils.getRelativePath(childFile.getAbsolutePath(), deleteTarget.getAbsolutePath());
				revertChange.getAddPaths().add(childDeletePath);
				if (childFile.isFile()) {
					FileUtils.copyFile(childFile, revertChange.getStoredFile(revertChangeStoreDir, childDeletePath), 
							false, true);
				} else {
					FileUtils.createDir(revertChange.getStoredFile(revertChangeStoreDir, childDeletePath));
					descendents.addAll(Arrays.asList(childFile.listFiles()));
				}
			}
			revertChange.getAddPaths().add(deletePath);
			FileUtils.deleteDir(deleteTarget);
		}
	}
	
	/**
	 * The revert change is a new instance of the local change's runtime class. Paths that cannot
	 * be applied to the checkout are removed from the local change, and the pruned change is
	 * written back to its info file, so the copy sent to the server lists only applied paths.
	 */
	private void applyLocalChange(ProofBuildSupport<?> proofBuildSupport, File localChangeDir, File revertChangeDir) {
		File localChangeInfoFile = new File(localChangeDir, "info");
		LocalChange localChange = (LocalChange) BeanUtils.readFile(localChangeInfoFile, null);
		File localChangeStoreDir = new File(localChangeDir, "store");
		File revertChangeInfoFile = new File(revertChangeDir, "info");
		File revertChangeStoreDir = new File(revertChangeDir, "store");
		
		LocalChange revertChange;
		try {
			revertChange = localChange.getClass().newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
		
		/*
		 * Handle delete operation first, deepest paths first.
		 */

		FileUtils.sortPaths(localChange.getDeletePaths());
		Collections.reverse(localChange.getDeletePaths());
		for (Iterator<String> it = localChange.getDeletePaths().iterator(); it.hasNext();) {
			String deletePath = it.next();
			File deleteTarget = proofBuildSupport.getCheckoutFile(deletePath);
			// A missing or nonexistent target is pruned rather than treated as an error.
			if (deleteTarget == null || !deleteTarget.exists()) {
				/*
				 * Remove the path from the change if it does not exist in the sources.
				 */
				it.remove();
			} else {
				applyDeletion(revertChange, revertChangeStoreDir, deletePath, deleteTarget);
			}
		}

		// Additions follow deletions, so a path deleted and re-added is first cleared and then
		// written from the store.
		FileUtils.sortPaths(localChange.getAddPaths());
		for (Iterator<String> it = localChange.getAddPaths().iterator(); it.hasNext();) {
			String addPath = it.next();
			
			File addTarget = proofBuildSupport.getCheckoutFile(addPath);
			if (addTarget == null) {
				/*
				 * Remove the path from the change if it has no corresponding file in the sources.
				 */
				it.remove();
			} else {
				// An existing target is first moved aside into the revert store, so the revert
				// change can restore it after deleting the added path.
				if (addTarget.exists()) {
					applyDeletion(revertChange, revertChangeStoreDir, addPath, addTarget);
				}
				
				revertChange.getDeletePaths().add(addPath);
				File fileToAdd = localChange.getStoredFile(localChangeStoreDir, addPath);
				
				// record non-existent parent directories so that reverting removes them, then create them
				File parent = addTarget.getParentFile();
				// Each missing parent is recorded as a revert deletion by cutting the last entry
				// at its final slash. For example, adding a/b/c.txt when only a exists appends
				// a/b/c.txt and then a/b, so reverting removes the new folder as well. This works
				// because the last entry is always the path whose parent is being checked.
				while (!parent.exists()) {
					String lastDeletePath = revertChange.getDeletePaths().get(
							revertChange.getDeletePaths().size() - 1);
					revertChange.getDeletePaths().add(
							StringUtils.substringBeforeLast(lastDeletePath, "/"));
					parent = parent.getParentFile();
				}
				FileUtils.createDir(addTarget.getParentFile());
				// A directory in the store stands for an added empty directory; only files have
				// content to copy.
				if (fileToAdd.isDirectory()) {
					FileUtils.createDir(addTarget);
				} else {
					FileUtils.copyFile(fileToAdd, addTarget, false);
				}
			}
		}
		
		for (Iterator<String> it = localChange.getModifyPaths().iterator(); it.hasNext();) {
			String modifyPath = it.next();

			File modifyTarget = proofBuildSupport.getCheckoutFile(modifyPath);
			// Only existing regular files can be modified; directories and missing paths are
			// pruned.
			if (modifyTarget == null || !modifyTarget.exists() || !modifyTarget.isFile()) {
				/*
				 * Remove the path from the change if it is not an existing file in the sources.
				 */
				it.remove();
			} else {
				File revertFile = localChange.getStoredFile(revertChangeStoreDir, modifyPath);
				File storedFile = localChange.getStoredFile(localChangeStoreDir, modifyPath); 
				File prevFile = new File(storedFile.getAbsolutePath() + ".qbprev");
				// When the store holds a .qbprev companion, it is refreshed with the file as it is
				// in the checkout.
				if (prevFile.exists()) {
					// overwrite the stored previous copy with the checked out file
					FileUtils.copyFile(modifyTarget, prevFile);
				}
				
				InputStream modifyTargetStream = null;
				InputStream storedFileStream = null;
				boolean contentEquals;
				try {
					modifyTargetStream = new FileInputStream(modifyTarget);
					storedFileStream = new FileInputStream(storedFile);
					// Both streams are closed in the finally block even when the comparison fails;
					// an IO failure is rethrown unchecked.
					contentEquals = IOUtils.contentEquals(modifyTargetStream, storedFileStream);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					IOUtils.closeQuietly(modifyTargetStream);
					IOUtils.closeQuietly(storedFileStream);
				}
				
				if (contentEquals) {
					/*
					 * Remove the path from the change if the sources already have the same content.
					 */
					it.remove();
				} else {
					// The checked-out version is saved in the revert store and listed as a revert
					// modification before the stored content replaces it.
					FileUtils.copyFile(modifyTarget, revertFile, false, true);
					revertChange.getModifyPaths().add(modifyPath);
					FileUtils.deleteFile(modifyTarget);
					FileUtils.copyFile(storedFile, modifyTarget, false);
				}
			}
		}

		if (Context.getLogger().isDebugEnabled()) {
			Context.getLogger().debug("Derived revert change:");
			for (String addPath: revertChange.getAddPaths())
				Context.getLogger().debug("***** ADD: " + addPath);
			for (String deletePath: revertChange.getDeletePaths())
				Context.getLogger().debug("***** DELETE: " + deletePath);
			for (String modifyPath: revertChange.getModifyPaths())
				Context.getLogger().debug("***** MODIFY: " + modifyPath);
		}
		
		// Both infos are written only after all three passes, so a failure part way leaves neither
		// file updated.
		BeanUtils.writeFile(revertChange, revertChangeInfoFile);
		BeanUtils.writeFile(localChange, localChangeInfoFile);
	}
	
	/**
	 * Maps the three shapes run() and other code store: a String becomes a label, a list of build
	 * ids or a single build id becomes a panel of builds, and anything else yields null. Builds
	 * are loaded lazily through a detachable model, and ids with no build found are skipped.
	 */
	@Override
	public Component renderCustomRuntimeData(String componentId, final Object customRuntimeData) {
		if (customRuntimeData instanceof String) {
			return new Label(componentId, (String)customRuntimeData);
		} else if (customRuntimeData instanceof List) {
			return new StepBuildInfoPanel(componentId, "Dependency builds: ", 
					new LoadableDetachableModel<List<Build>>() {						
						@Override
						protected List<Build> load() {
							List<Build> builds = new ArrayList<Build>();
							for (Long buildId: (List<Long>)customRuntimeData) {
								Build build = BuildManager.instance.get(buildId);
								if (build != null) {
									builds.add(build);
								}
							}
							return builds;
						}
			});
		} else if (customRuntimeData instanceof Long) {
			return new StepBuildInfoPanel(componentId, "Dependency builds: ", 
					new LoadableDetachableModel<List<Build>>() {						
						@Override
						protected List<Build> load() {
							List<Build> builds = new ArrayList<Build>();
							Long buildId = (Long)customRuntimeData;
								Build build = BuildManager.instance.get(buildId);
								if (build != null) {
									builds.add(build);
								}
							return builds;
						}
			});
		} else {
			return null;
		}
	}	

	/**
	 * On an empty version stack it pushes three zeros; a non-empty stack and the document itself
	 * are left unchanged.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}
}
