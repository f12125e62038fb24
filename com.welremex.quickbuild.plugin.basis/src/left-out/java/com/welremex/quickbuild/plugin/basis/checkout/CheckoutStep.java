/*
 * Checks out a build's repository as a step, and, when the repository's proof build condition
 * holds, layers the requester's uncommitted local change on top of the checkout. run records SCM
 * changes at most once per repository object, checks out, and stores runtime data: dependency
 * build ids or a revision text, which renderCustomRuntimeData later turns into a panel or label.
 * For a proof build, run asks a LocalChangeCollectTask to gather the change on the requester's
 * agent and waits for it. applyLocalChange then edits the checkout while recording a revert
 * change, and run publishes the applied change to the server's build directory.
 */
package com.welremex.quickbuild.plugin.basis.checkout;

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
import com.welremex.quickbuild.plugin.basis.web.StepBuildInfoPanel;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;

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

@Editable(name="Checkout", order=10, category="Repository", 
		description="This step can be used to check out files from specified repository.")
@ScriptApi("Checkout specified repository.")
public class CheckoutStep extends RepositoryStep {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Editable(name="Repository", order=500)
	@ChoiceProvider("getAvailableRepositoryNames")
	@ScriptApi("Get name of the repository to checkout.")
	@Override
	public String getRepositoryName() {
		return super.getRepositoryName();
	}

	@Override
	public void run() {
		Build build = Context.getBuild();
		Repository<?> repository = getRepository();
		// The flag set right after the write keeps a later run against the same repository object
		// from writing its changes a second time.
		if (!repository.isChangesRecorded() && build.getConfiguration().isRecordSCMChanges()) {
			Quickbuild.getServerService().writeChanges(build.getId(), 
					repository.getName(), repository.getChanges());
			repository.setChangesRecorded(true);
		}
		repository.checkout();
		if (repository instanceof QuickbuildRepository) {
			QuickbuildRepository qbRepo = (QuickbuildRepository) repository;
			// Only a QuickbuildRepository with no server gets custom data, the build ids of its
			// revision's dependency infos. With a server set, nothing is stored and
			// renderCustomRuntimeData later gets whatever the runtime held.
			if (qbRepo.getServer() == null) {
				List<Long> buildIds = new ArrayList<>();
				for (DependencyInfo info: qbRepo.getRevision().getValue())
					buildIds.add(info.getBuildId());
				getRuntime().setCustomData(buildIds);
			}
		} else {
			// Stored as a String, so renderCustomRuntimeData shows it as a plain label.
			getRuntime().setCustomData("Checkout revision: " + repository.getRevision());
		}
		
		@SuppressWarnings("unchecked")
		ProofBuildSupport<?> proofBuildSupport = repository.getProofBuildSupport();
		if (proofBuildSupport != null && proofBuildSupport.getProofCondition().satisfied((Repository<?>) repository)) {
			// local change is collected on the requester's agent through a grid task
			Pair<StepPath, String> param = new Pair<StepPath, String>(getPath(), repository.getName());
			// get() blocks until the job on the requester's agent has sent the change here. The
			// returned directory is the one reduce derives: workspace/local_change/<repository
			// name>.
			GridTaskFuture<File> taskFuture = Grid.instance.execute(new LocalChangeCollectTask(build), param);
			File localChangeDir = taskFuture.get();
			
			// applyLocalChange writes the revert change's info file and saved copies here. Unlike
			// the local change directory, it is not deleted afterwards.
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
				// Sends the local change directory to the server. By now applyLocalChange has
				// rewritten its info file to list only the paths actually applied.
				Grid.instance.transferFiles(
						localNode, localChangeDir.getAbsolutePath(), "**", 
						serverNode, localChangeDirAtServer + "/" + repository.getName(), 
						false, false, null, localChangeDirAtServer);
			} finally {
				// The collected change is removed whether applying or transferring succeeds or
				// throws.
				FileUtils.deleteDir(localChangeDir);
			}
		}
	}
	
	/**
	 * Applies deletes, then adds, then modifies. Each list of the local change is filtered in
	 * place so it keeps only the paths that took effect. revertChange gathers the opposite
	 * operations, with copies of removed or overwritten files kept under the revert store. Any
	 * failure to read the info file or to instantiate the revert change surfaces as an unchecked
	 * exception.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void applyLocalChange(ProofBuildSupport<?> proofBuildSupport, 
			File localChangeDir, File revertChangeDir) {
		File localChangeInfoFile = new File(localChangeDir, "info"); 
		LocalChange localChange = (LocalChange) BeanUtils.readFile(localChangeInfoFile, null);
		File localChangeStoreDir = new File(localChangeDir, "store");
		
		File revertChangeInfoFile = new File(revertChangeDir, "info");
		File revertChangeStoreDir = new File(revertChangeDir, "store");

		LocalChange revertChange;
		try {
			// The revert change is a fresh instance of the same concrete class as the local
			// change. Its path lists start out however that class's no-arg constructor leaves
			// them.
			revertChange = localChange.getClass().newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}

		FileUtils.sortPaths(localChange.getDeletePaths());
		// delete child paths before their parents
		Collections.reverse(localChange.getDeletePaths());
		for (Iterator<String> deletePathIterator = localChange.getDeletePaths().iterator(); deletePathIterator.hasNext();) {
			
			String deletePath = deletePathIterator.next();
			File deleteTarget = proofBuildSupport.getCheckoutFile(deletePath);
			// skip paths no longer present in the checkout
			if (deleteTarget == null || !deleteTarget.exists()) {
				deletePathIterator.remove();
			} else {
				if (deleteTarget.isFile()) {
					FileUtils.copyFile(deleteTarget, localChange.getStoredFile(revertChangeStoreDir, deletePath), false, true);
				} else {
					FileUtils.createDir(localChange.getStoredFile(revertChangeStoreDir, deletePath));
					// A directory is walked depth-first with a stack. Every descendant file is
					// copied into the revert store, and every descendant path is recorded as a
					// revert add, so the whole tree can be recreated.
					Stack<File> descendents = new Stack<File>();
					descendents.addAll(Arrays.asList(deleteTarget.listFiles()));
					
					while (!descendents.isEmpty()) {
						File childFile = descendents.pop();
						String childDeletePath = deletePath + FileUtils.getRelativePath(
								childFile.getAbsolutePath(), deleteTarget.getAbsolutePath());
						revertChange.getAddPaths().add(childDeletePath);
						
						if (childFile.isFile()) {
							FileUtils.copyFile(
									childFile, 
									localChange.getStoredFile(revertChangeStoreDir, childDeletePath), 
									false, true);
						} else {
							FileUtils.createDir(localChange.getStoredFile(revertChangeStoreDir, childDeletePath));
							descendents.addAll(Arrays.asList(childFile.listFiles()));
						}
					}
				}
				// The deleted path itself is recorded after its descendants, then removed from the
				// checkout.
				revertChange.getAddPaths().add(deletePath);
				if (deleteTarget.isFile()) {
					FileUtils.deleteFile(deleteTarget);
				} else {
					FileUtils.deleteDir(deleteTarget);
				}
			}
		}

		FileUtils.sortPaths(localChange.getAddPaths());
		for (Iterator<String> addPathIterator = localChange.getAddPaths().iterator(); addPathIterator.hasNext();) {
			String addPath = addPathIterator.next();
			File addTarget = proofBuildSupport.getCheckoutFile(addPath);
			// skip paths already present in the checkout
			if (addTarget == null || addTarget.exists()) {
				addPathIterator.remove();
			} else {
				// An added path is undone by deleting it.
				revertChange.getDeletePaths().add(addPath);
				File fileToAdd = localChange.getStoredFile(localChangeStoreDir, addPath);
				File parent = addTarget.getParentFile();
				// One revert delete is appended for each missing ancestor, each the parent of the
				// last recorded path. For example, adding "x/y/z.txt" where "x" does not exist
				// appends "x/y/z.txt", then "x/y", then "x", so reverting also removes the
				// directories created here.
				while (!parent.exists()) {
					String lastDeletePath = revertChange.getDeletePaths().get(revertChange.getDeletePaths().size()-1);
					revertChange.getDeletePaths().add(StringUtils.substringBeforeLast(lastDeletePath, "/"));
					parent = parent.getParentFile();
				}
				FileUtils.createDir(addTarget.getParentFile());
				// A stored directory entry only creates an empty directory, while a stored file is
				// copied in.
				if (fileToAdd.isDirectory()) {
					FileUtils.createDir(addTarget);
				} else {
					FileUtils.copyFile(fileToAdd, addTarget, false);
				}
			}
		}
		
		for (Iterator<String> modifyPathIterator = localChange.getModifyPaths().iterator(); modifyPathIterator.hasNext();) {
			String modifyPath = modifyPathIterator.next();
			File modifyTarget = proofBuildSupport.getCheckoutFile(modifyPath);
			
			// skip paths that are missing or not a file in the checkout
			if (modifyTarget == null || !modifyTarget.exists() || !modifyTarget.isFile()) {
				modifyPathIterator.remove();
			} else {
				File revertFile = localChange.getStoredFile(revertChangeStoreDir, modifyPath);
				File storedFile = localChange.getStoredFile(localChangeStoreDir, modifyPath);
				// refresh the .qbprev copy with the checked out file, if there is one
				File prevFile = new File(storedFile.getAbsolutePath() + ".qbprev");
				if (prevFile.exists()) 
					FileUtils.copyFile(modifyTarget, prevFile);

				InputStream modifyTargetStream = null;
				InputStream storedFileStream = null;
				// Compares the checked out file with the stored modified file byte by byte. I/O
				// errors are rethrown unchecked once both streams are closed.
				boolean contentEquals;
				try {
					modifyTargetStream = new FileInputStream(modifyTarget);
					storedFileStream = new FileInputStream(storedFile);
					contentEquals = IOUtils.contentEquals(
							modifyTargetStream, 
							storedFileStream);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					IOUtils.closeQuietly(modifyTargetStream);
					IOUtils.closeQuietly(storedFileStream);
				}
				// The original is saved to the revert store before being replaced. A file already
				// equal to the stored copy is dropped from the modify list and gets no revert
				// entry.
				if (!contentEquals) {
					FileUtils.copyFile(modifyTarget, revertFile, false, true);
					revertChange.getModifyPaths().add(modifyPath);
					
					FileUtils.deleteFile(modifyTarget);
					FileUtils.copyFile(storedFile, modifyTarget, false);
				} else {
					modifyPathIterator.remove();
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
		
		// Both info files are rewritten: the revert change for later undoing, and the filtered
		// local change that run transfers to the server.
		BeanUtils.writeFile(revertChange, revertChangeInfoFile);
		BeanUtils.writeFile(localChange, localChangeInfoFile);
	}

	/**
	 * Builds the display component from whatever run stored. A String becomes a label, and a List
	 * of ids or a single Long id becomes a build panel. Any other type, including null, gives
	 * null.
	 */
	@Override
	public Component renderCustomRuntimeData(String panelId, final Object customRuntimeData) {
		if (customRuntimeData instanceof String) {
			return new Label(panelId, (String) customRuntimeData);
		} else if (customRuntimeData instanceof List) {
			return new StepBuildInfoPanel(panelId, "Dependency builds: ", new LoadableDetachableModel<List<Build>>() {

				@SuppressWarnings("unchecked")
				@Override
				protected List<Build> load() {
					List<Build> builds = new ArrayList<>();
					// The model reloads on each use after detaching. Ids whose build the
					// BuildManager no longer returns are skipped, so the panel may list fewer
					// builds than ids.
					for (Long buildId: (List<Long>)customRuntimeData) {
						Build build = (Build) BuildManager.instance.get(buildId);
						if (build != null)
							builds.add(build);
					}
					return builds;
				}
			});
		} else if (customRuntimeData instanceof Long) {
			return new StepBuildInfoPanel(panelId, "Dependency builds: ", new LoadableDetachableModel<List<Build>>() {

				@Override
				protected List<Build> load() {
					List<Build> builds = new ArrayList<>();
					
					Long buildId = (Long)customRuntimeData;
					Build build = (Build) BuildManager.instance.get(buildId);
					if (build != null)
						builds.add(build);
					return builds;
				}
			});
		} else {
			return null;
		}
	}

	/**
	 * Leaves dom untouched and, only when the version stack is empty, pushes three zeros onto it.
	 */
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}

}
