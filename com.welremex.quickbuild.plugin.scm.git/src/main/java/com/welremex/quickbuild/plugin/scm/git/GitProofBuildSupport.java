/*
 * Gathers the outgoing commits of a developer's local Git repository as a LocalChange for a proof
 * build, and can push them once the build ends. The public getLocalChange reads the local head and
 * sets core.quotepath. If no change set number is given and the merge condition holds, it also
 * checks git status, fetches the remote branch and merges it. It then hands the commit range
 * "origin/<branch>..<until>" to the private getLocalChange, which runs git log, sorts the changed
 * paths and follows submodules into their own ranges. That method also writes file contents with
 * git show under the change store directory. Both it and buildFinished use changesetNumber: the
 * log scan sets it to the newest outgoing commit, and buildFinished pushes that commit when the
 * push condition holds.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.wicket.util.io.IOUtils;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Runs every git command in the local repository at localPath, while the remote branch name and
 * the schema for log parsing come from the configured GitRepository.
 */
public class GitProofBuildSupport extends ProofBuildSupport<LocalChange> {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the actual branch name used for fetch, the log range and the push refspec;
	 * getCheckoutFile resolves paths against its working directory, not localPath.
	 */
	private GitRepository repository;

	private String localPath;
	
	/**
	 * Null means "all outgoing change sets". When null, the top-level log scan fills it in, and
	 * buildFinished pushes only if it is non-null by then.
	 */
	private String changesetNumber;
	
	/**
	 * Script expression evaluated by ScriptEngine and cast to boolean, so it must evaluate to a
	 * Boolean; the default "true" merges every time.
	 */
	private String mergeCondition = "true";
	
	private String pushCondition = "build.successful";
	
	// This field is used to track local head during proof build
	@Transient
	private String localHead;
	
	public GitProofBuildSupport(GitRepository repository) {
		this.repository = repository;
	}

	@Editable(name="Local Repository Path", order=100, description="" +
			"Specify path to your local Git repository. QuickBuild will send local changes found in this local " +
			"repository (ie. commits exists in local branch but not available in remote branch) to run proof build." +
			"<br><span class='bold red'>IMPORTANT:</span> The remote named 'origin' of this local repository " +
			"must correspond to the remote repository defined above. Also the push and fetch operation in this " +
			"local repository should not prompt for any user name or password.")
	@Scriptable
	@ScriptApi("Get path to local Git repository. Will not be null.")
	@NotEmpty
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
	@Editable(name="Change Set Number", order=200, description="Optionally specify a local change set number or " +
			"revision for proof build. All ancestor change sets of specified change set will also be verified. " +
			"If left empty, all outgoing change sets will be verified.")
	@ScriptApi("Get change set number for proof build. Null if not specified.")
	@Scriptable
	public String getChangesetNumber() {
		return changesetNumber;
	}

	public void setChangesetNumber(String changesetNumber) {
		this.changesetNumber = changesetNumber;
	}

	@Editable(name="Merge Condition", order=400, description="This condition only takes effect when change set " +
			"number is not specified above, and can make proof build more accurate when dealing with pushed " +
			"changes of other developers. If satisfied, QuickBuild will pull incoming changes from this " +
			"repository to merge with the local repository before collecting outgoing change sets.")
	@Expressions({"always merge", "true", "do not merge", "false"})
	@ScriptApi("Get merge condition. Will not be null.")
	@Scriptable
	@NotEmpty
	public String getMergeCondition() {
		return mergeCondition;
	}

	public void setMergeCondition(String mergeCondition) {
		this.mergeCondition = mergeCondition;
	}

	@Editable(name="Push Condition", order=500, description="Specify the condition to push verified outgoing " +
			"change sets. If this condition is satisfied, outgoing change sets specified above will be pushed " +
			"to this repository after the build finishes.")
	@Expressions({"push only when build is successful", "build.successful", "always push", "true", "do not push", "false"})
	@Scriptable
	@ScriptApi("Get push condition. Will not be null.")
	@NotEmpty
	public String getPushCondition() {
		return pushCondition;
	}

	public void setPushCondition(String pushCondition) {
		this.pushCondition = pushCondition;
	}

	@ScriptApi("Get repository object.")
	public GitRepository getRepository() {
		return repository;
	}

	@Override
	public void buildFinished() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The (boolean) cast unboxes the script result, so an expression yielding null or a
		// non-Boolean fails here with an exception rather than counting as false.
		if ((boolean)scriptEngine.evaluate(getPushCondition(), Context.buildEvalContext(this, null))) {
			if (getChangesetNumber() != null) {
				Context.getLogger().info("Pushing local change sets...");
				// With change set "abc123" and branch "master" this runs "git push origin
				// abc123:master", which pushes that commit together with its unpushed ancestors.
				Commandline cmd = buildGitCmd().addArgLine("push origin")
						.addArgValue(getChangesetNumber() + ":" + repository.getActualBranch()); 
				cmd.execute(getWorkingDir(), new LineConsumer.InfoLogger(), new LineConsumer() {

					@Override
					public void consume(String line) {
						// Handles stderr lines. Progress lines go to debug, and for "warning:"
						// lines the first word is dropped, so "warning: x y" is logged as "x y" at
						// warn level.
						if (line.startsWith("Compressing objects:") || line.startsWith("Writing objects:"))
							Context.getLogger().debug(line);
						else if (line.startsWith("warning:"))
							Context.getLogger().warn(StringUtils.substringAfter(line, " "));
						else
							Context.getLogger().info(line);
					}
					
				}).checkReturnCode();
			} else {
				Context.getLogger().info("No local change sets to push.");
			}
		}
	}
	
	@Override
	public File getCheckoutFile(String repositoryPath) {
		// Uses the repository's working directory, not localPath.
		return new File(repository.getWorkingDir(), repositoryPath);
	}

	@Override
	public LocalChange getLocalChange(File changeStoreDir) {
		// Each stdout line overwrites localHead, so the last line printed by rev-parse is the one
		// kept.
		Commandline cmd = buildGitCmd().addArgLine("rev-parse HEAD");
		Context.getLogger().info("Checking working head...");
		cmd.execute(getWorkingDir(), new LineConsumer() {

			@Override
			public void consume(String line) {
				localHead = line;
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();

		// Synchronizing on the GitRepository class stops two threads in this JVM that hold this
		// lock from writing the git config at the same moment. quotepath false makes git print
		// non-ASCII paths as-is, so the paths parsed from git log match real file names.
		synchronized (GitRepository.class) {
			cmd = buildGitCmd().addArgLine("config core.quotepath false");
			cmd.execute(getWorkingDir(), new LineConsumer.InfoLogger(), new LineConsumer.ErrorLogger()).checkReturnCode();
		}

		String untilCommit;
		if (getChangesetNumber() == null) {
			ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
			if ((boolean)scriptEngine.evaluate(getMergeCondition(), 
					Context.buildEvalContext(this, null))) {
				cmd = buildGitCmd().addArgValue("status");
				Context.getLogger().info("Checking if there are uncommitted files...");
				// Single-element arrays let the anonymous consumer set flags, because captured
				// locals must be final.
				final boolean[] commitClean = new boolean[]{false};
				final boolean[] commitFound = new boolean[]{false};
				Commandline.ExecuteResult result = cmd.execute(getWorkingDir(), new LineConsumer() {
					
					@Override
					public void consume(String line) {
						Context.getLogger().info(line);
						// The "# " prefix is stripped so that status output with or without
						// commented headers is matched the same way.
						if (line.startsWith("nothing to commit")) {
							commitClean[0] = true;
						} else if(StringUtils.removeStart(line, "# ").startsWith("Changes to be committed:")) {
							commitFound[0] = true;
						} else if(StringUtils.removeStart(line, "# ").startsWith("Changed but not updated:") || StringUtils.removeStart(line, "# ").startsWith("Changes not staged for commit:")) {
							commitFound[0] = true;
						} else if(StringUtils.removeStart(line, "# ").startsWith("Unmerged paths:")) {
							commitFound[0] = true;
						}
					}
					
				}, new LineConsumer.ErrorLogger());
				// Staged, unstaged or unmerged sections abort the run before any fetch; untracked
				// files alone do not set this flag.
				if (commitFound[0]) 
					throw new ScmException("QuickBuild can not proceed to merge with others' changes " +
							"as there are uncommitted files in your working directory.");
				// A nonzero exit code is tolerated when "nothing to commit" was seen.
				if (result.getReturnCode() != 0 && !commitClean[0])
					throw result.buildException();
				
				// Only the configured branch is fetched, which sets FETCH_HEAD for the merge
				// below. Stderr goes to the info log because git writes fetch progress there.
				cmd = buildGitCmd().addArgLine("fetch origin").addArgValue(repository.getActualBranch());
				Context.getLogger().info("Fetching remote change sets...");
				cmd.execute(getWorkingDir(), new LineConsumer.InfoLogger(), new LineConsumer.InfoLogger()).checkReturnCode();
				
				cmd = buildGitCmd().addArgLine("merge FETCH_HEAD");
				Context.getLogger().info("Merging with FETCH_HEAD...");

				final boolean[] conflictsFound = new boolean[]{false};
				result = cmd.execute(getWorkingDir(), new LineConsumer() {

					@Override
					public void consume(String line) {
						Context.getLogger().info(line);
						// Conflicts are detected from the output before the return code is
						// checked, so the user gets the conflict message instead of a generic
						// failure.
						if (line.startsWith("Automatic merge failed;")) {
							conflictsFound[0] = true;
						}
					}
					
				}, new LineConsumer.ErrorLogger());
				if (conflictsFound[0])
					throw new ScmException("Merge conflicts found. Please fix conflicts and merge first, then run proof build again.");
				
				result.checkReturnCode();
			}			
			// Uses the current head, so a merge commit made above is inside the
			// range.
			untilCommit = "HEAD";
		} else {
			untilCommit = getChangesetNumber();
		}
		
		// The range is "origin/<branch>..<until>", e.g. "origin/master..HEAD": commits reachable
		// from the local head but not from the remote-tracking branch, which are the outgoing
		// change sets.
		return getLocalChange(changeStoreDir, getWorkingDir(), "origin/" + repository.getActualBranch(), 
				untilCommit, false);
	}
	
	@SuppressWarnings("serial")
	private LocalChange getLocalChange(final File changeStoreDir, final File workingDir, 
			final String sinceCommit, final String untilCommit, final boolean forSubmodule) {
		Context.getLogger().info("Checking local change sets in working directory: " 
				+ workingDir.getAbsolutePath());
		// --reverse lists commits oldest first, so the last "commit " line seen is the newest
		// commit in the range.
		final Commandline logCmd = buildGitCmd().addArgLine("log --name-status --pretty=raw --reverse");

		logCmd.addArgValue(sinceCommit + ".." + untilCommit);
		final ChangeLogConsumer consumer = new ChangeLogConsumer(repository.getSchemaValue());
		logCmd.execute(workingDir, new LineConsumer("UTF-8") {

			@Override
			public void consume(String line) {
				Context.getLogger().info(line);

				consumer.consume(line);

				// Only the top level updates the change set number. Each commit line overwrites
				// it, so for the range origin/master..abc the loop ends with abc. The repository
				// is also marked dirty.
				if (!forSubmodule && line.startsWith("commit ")) {
					setChangesetNumber(StringUtils.substringAfter(line, " "));
					getRepository().setDirty(true);
				}
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();
		
		List<Changeset> changes = consumer.getChanges();
		// Folds the modifications of every changeset into one list, which is then sorted below
		// into delete, add and modify paths.
		List<Modification> mergedModifications = new ArrayList<Modification>();
		for (Changeset each: changes) 
			Modification.merge(mergedModifications, each.getModifications());
		
		LocalChange localChange = new LocalChange();
		for (Modification each: mergedModifications) {
			String path = each.getPath();
			// Deleted paths are only recorded; no content is stored for them.
			if (each.getAction() == Modification.Action.DELETE) {
				localChange.getDeletePaths().add(path);
			} else {
				// ls-tree prints "<mode> <type> <hash>\t<path>". When the type is "commit" the
				// entry is a submodule, and the third token is the commit it points to at
				// untilCommit.
				Commandline cmd = buildGitCmd().addArgValue("ls-tree")
						.addArgValue(untilCommit)
						.addArgValue(path);
				// Check if path is submodule
				final AtomicReference<String> submoduleUntilCommit = new AtomicReference<String>(null);
				cmd.execute(workingDir, new LineConsumer(){

					@Override
					public void consume(String line) {
						if (StringUtils.isNotBlank(line)) {
							StringTokenizer tokenizer = new StringTokenizer(line);
							tokenizer.nextToken();
							if (tokenizer.nextToken().equals("commit")) {
								submoduleUntilCommit.set(tokenizer.nextToken());
							}
						}
					}
					
				}, new LineConsumer.ErrorLogger()).checkReturnCode();		
				
				// Looks up the submodule commit at sinceCommit as well, to decide whether the
				// submodule is new or only updated.
				if (submoduleUntilCommit.get() != null) {
					cmd = buildGitCmd().addArgValue("ls-tree")
							.addArgValue(sinceCommit)
							.addArgValue(path);
					final AtomicReference<String> submoduleSinceCommit = new AtomicReference<String>(null);
					cmd.execute(workingDir, new LineConsumer(){

						@Override
						public void consume(String line) {
							if (StringUtils.isNotBlank(line)) {
								StringTokenizer tokenizer = new StringTokenizer(line);
								tokenizer.nextToken();
								if (tokenizer.nextToken().equals("commit")) {
									submoduleSinceCommit.set(tokenizer.nextToken());
								}
							}
						}
						
					}, new LineConsumer.ErrorLogger()).checkReturnCode();

					File submoduleDir = new File(workingDir, path);
					final File submoduleChangeStoreDir = new File(changeStoreDir, path);
					
					LocalChange submoduleChange;
					// The submodule existed before, so this recurses into its own directory over
					// the range sinceHash..untilHash. forSubmodule=true keeps changesetNumber
					// untouched and makes git show read from the submodule's until commit.
					if (submoduleSinceCommit.get() != null) {
						submoduleChange = getLocalChange(submoduleChangeStoreDir, 
								submoduleDir, submoduleSinceCommit.get(), submoduleUntilCommit.get(), true);
					} else {
						// The submodule is new in this range, so its checkout is walked
						// depth-first with a stack. Entries named ".git" are skipped, every other
						// file and directory becomes an add path, files are copied and directories
						// are created in the store.
						submoduleChange = new LocalChange();
						Stack<File> descendents = new Stack<File>();
						descendents.addAll(Arrays.asList(submoduleDir.listFiles()));
						while (!descendents.isEmpty()) {
							File childFile = descendents.pop();
							if (!childFile.getName().equals(".git")) {
								String childPath = FileUtils.getRelativePath(
										childFile.getAbsolutePath(), submoduleDir.getAbsolutePath());								
								submoduleChange.getAddPaths().add(childPath);
								if (childFile.isFile()) {
									FileUtils.copyFile(childFile, 
											submoduleChange.getStoredFile(submoduleChangeStoreDir, childPath));
								} else {
									FileUtils.createDir(submoduleChange.getStoredFile(submoduleChangeStoreDir, childPath));
									descendents.addAll(Arrays.asList(childFile.listFiles()));
								}
							}
						}
					}

					// Prefixes submodule-relative paths with the submodule path, e.g. "lib" plus
					// "src/A.java" gives "lib/src/A.java". The continue skips git show because the
					// recursion or the copy has already stored the content.
					for (String addPath: submoduleChange.getAddPaths())
						localChange.getAddPaths().add(path + "/" + addPath);
					for (String modifyPath: submoduleChange.getModifyPaths())
						localChange.getModifyPaths().add(path + "/" + modifyPath);
					for (String deletePath: submoduleChange.getDeletePaths())
						localChange.getDeletePaths().add(path + "/" + deletePath);
					continue;
				} else if (each.getAction() == Modification.Action.ADD) {
					localChange.getAddPaths().add(path);
				} else {
					localChange.getModifyPaths().add(path);
				}
				
				// The stored file mirrors the repository path under changeStoreDir, and any
				// missing parent directories are created first.
				File destFile = new File(changeStoreDir, path);
				FileUtils.createDir(destFile.getParentFile());
				cmd = buildGitCmd().addArgValue("show");
				// At the top level the content comes from changesetNumber, which the log scan has
				// already set to the newest commit. In a submodule it comes from that submodule's
				// untilCommit.
				if (!forSubmodule) {
					Validate.notNull(getChangesetNumber());
					cmd.addArgValue(getChangesetNumber() + ":" + path);
				} else {
					cmd.addArgValue(untilCommit + ":" + path);
				}
				Context.getLogger().debug("Reading content of path: " + path);
				
				OutputStream os = null;
				try {
					// git show writes the blob to stdout, which is streamed straight into the
					// stored file. The stream is closed in finally even if the command fails.
					os = new FileOutputStream(destFile);
					cmd.execute(workingDir, os, new LineConsumer.ErrorLogger()).checkReturnCode();
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				} finally {
					IOUtils.closeQuietly(os);
				}
			}
		}
		return localChange;
	}
	
	/**
	 * A relative localPath resolves against the process's current directory.
	 */
	private File getWorkingDir() {
		return new File(getLocalPath());
	}
	
	/**
	 * Each call makes a new Commandline with the git executable from GitRepository.getGitPath(),
	 * so arguments never carry over between commands.
	 */
	private Commandline buildGitCmd() {
		return new Commandline().setExecutable(GitRepository.getGitPath());
	}

}
