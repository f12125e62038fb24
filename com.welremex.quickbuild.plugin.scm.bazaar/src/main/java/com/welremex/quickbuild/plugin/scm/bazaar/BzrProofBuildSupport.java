/*
 * Runs Bazaar proof builds against a standalone local repository: getLocalChange finds the parent
 * branch with bzr info, can merge and commit the parent's new revisions, lists local revisions
 * missing from the parent, and copies the content of added and modified files into a change store
 * directory. buildFinished then pushes those revisions to the parent branch when the push
 * condition evaluates true. The two calls share state on this instance: getLocalChange fills the
 * transient parentBranch and sets revision to the last collected changeset, and buildFinished
 * needs both. So buildFinished must run after getLocalChange on the same object. Each Bazaar call
 * is built by buildBzrCmd.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.Commandline.ExecuteResult;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.LineConsumer.ErrorLogger;
import com.welremex.quickbuild.execution.LineConsumer.InfoLogger;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Modification.Action;
import com.welremex.quickbuild.repositorysupport.Modification.PathType;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.validator.constraints.NotEmpty;

public class BzrProofBuildSupport extends ProofBuildSupport<LocalChange> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the bzr executable for every command and the working directory used by
	 * getCheckoutFile; set only through the constructor.
	 */
	private BzrRepository repository;
	
	private String localPath;
	
	/**
	 * Revision spec that limits the verified range; getLocalChange overwrites it with the revid of
	 * each collected changeset in turn, and a non-null value is what makes buildFinished push.
	 */
	private String revision;
	
	/**
	 * Script expression evaluated to a Boolean; consulted only when revision is null, and the
	 * default of true merges every time.
	 */
	private String mergeCondition = "true";
	
	/**
	 * Script expression evaluated to a Boolean after the build; the default pushes only when the
	 * build succeeded.
	 */
	private String pushCondition = "build.successful";
	
	// above properties are serialized and persisted into database, while this 
	// property is for intermediate storage only
	@Transient
	private String parentBranch;
	
	public BzrProofBuildSupport(BzrRepository repository) {
		this.repository = repository;
	}
	
	@Editable(name="Local Repository Path", order=100, description="Specify path to your standalone local Bazaar "
			+ "repository (ie. not created without checkout). QuickBuild will send local commits (commits found in "
			+ "local repository but missed in push branch) to run proof build.<br>"
			+ "<span class='bold red'>IMPORTANT:</span> The parent branch of this local repository ought to point "
			+ "to the remote repository defined above, and the merge/push operation should not prompt for any "
			+ "user name or password.")
	@Scriptable
	@ScriptApi("Get path to local Bazaar repository. Will not be null.")
	@NotEmpty
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Editable(name="Revision Spec to Verify", order=200, description="Optionally specify a revision spec "
			+ "in local repository for proof build. For example: <i>revno:100</i>, <i>tag:1.0.0</i>. All ancestor "
			+ "revisions of specified revision will also be verified. If left empty, all revisions missing in parent "
			+ "branch will be verified.")
	@ScriptApi("Get revision spec for proof build. Null if not specified.")
	@Scriptable
	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	@Editable(name="Merge Condition", order=400, description="This condition only takes effect when revision "
			+ "is not specified above, and can make proof build more accurate when dealing with pushed commits "
			+ "of other developers. If satisfied, QuickBuild will merge commits pushed by other developers into "
			+ "the local repository before collecting outgoing change sets.")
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

	@Editable(name="Push Condition", order=500, description="Specify the condition to push verified commits. If this "
			+ "condition is satisfied, missing revisions up to specified revision above will be pushed to this "
			+ "repository after the build finishes.")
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
	public BzrRepository getRepository() {
		return repository;
	}

	@Override
	public void buildFinished() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The expression result is cast to Boolean, so the condition must evaluate to a boolean
		// value.
		if ((Boolean)scriptEngine.evaluate(getPushCondition(), 
    			Context.buildEvalContext(this, null))) {
			// Revision is non-null once getLocalChange collected at least one changeset, or when
			// it was set explicitly; otherwise there is nothing to push.
			if (getRevision() != null) {
				// parentBranch is only known after getLocalChange ran on this instance; being
				// transient, it is not restored with the persisted properties.
				Validate.notNull(parentBranch);
				
				Context.getLogger().info("Pushing local commits...");
				
				// One-element array so the anonymous consumers can set the flag, since captured
				// locals must be effectively final.
				final boolean branchDiverged[] = new boolean[]{false};
				
				// Pushes only up to the verified revision, e.g. bzr push -r revid:abc followed by
				// the parent branch, so later local revisions stay unpushed.
				Commandline cmd = buildBzrCmd().addArgLine("push -r").addArgValue(getRevision()).addArgValue(parentBranch);
				
				// Both consumers watch for divergence. The second also logs known success
				// messages as info and every other line as error.
				ExecuteResult result = cmd.execute(getWorkingDir(), new LineConsumer() {

					@Override
					public void consume(String line) {
						if (line.contains("These branches have diverged")) 
							branchDiverged[0] = true;
					}
					
				}, new LineConsumer() {

					@Override
					public void consume(String line) {
						if (line.contains("These branches have diverged")) 
							branchDiverged[0] = true;
						if (line.contains("All changes applied successfully") 
								|| line.contains("Pushed up to revision") 
								|| line.startsWith("This transport does not update the working tree")) {
							Context.getLogger().info(line);
						} else {
							Context.getLogger().error(line);
						}
					}
					
				});
				
				// Divergence is checked before the return code so the user gets the merge advice
				// instead of a generic command failure.
				if (branchDiverged[0])
					throw new ScmException("Parent branch diverged due to new commits from others since "
							+ "your last merge. Please merge with these new commits (or have QuickBuild "
							+ "proof build to do it automatically) and run proof build again.");
				
				result.checkReturnCode();
				
			} else {
				Context.getLogger().info("No local commits to push.");
			}
		}
	}

	@Override
	public File getCheckoutFile(String repositoryPath) {
		// Resolves against the repository's working directory, not against localPath.
		return new File(repository.getWorkingDir(), repositoryPath);
	}

	@Override
	public LocalChange getLocalChange(File changeStoreDir) {
		// If no parent branch line appears in the info output, the repository is treated as a
		// checkout and rejected below.
		Commandline cmd = buildBzrCmd().addArgLine("info");
		
		Context.getLogger().info("Checking parent branch of local repository...");
		
		cmd.execute(getWorkingDir(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().info(line);
				if (line.trim().startsWith("parent branch:")) {
					parentBranch = StringUtils.substringAfter(line, ":").trim(); 
				}
			}
			
		}, new ErrorLogger()).checkReturnCode();
		
		if (parentBranch == null)
			throw new ScmException("Proof build can not be done against a local "
					+ "repository created with checkout.");
		
		// --this lists revisions present here but absent in the parent; --show-ids adds the
		// revision ids that later become revid: specs.
		Commandline missingCmd = buildBzrCmd().addArgValue("missing").addArgValue(parentBranch).addArgLine("--this --reverse -v --show-ids");
		
		// Merging only happens when no revision spec is given, since a spec pins the range to
		// verify.
		if (getRevision() == null) {
		    ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		    if ((Boolean)scriptEngine.evaluate(getMergeCondition(), Context.buildEvalContext(this, null))) {
				cmd = buildBzrCmd().addArgValue("status");
				
				Context.getLogger().info("Checking if there are uncommitted files...");
				
				final boolean[] commitClean = new boolean[]{true};
				cmd.execute(getWorkingDir(), new LineConsumer() {

					@Override
					public void consume(String line) {
						Context.getLogger().info(line);
						// A status line starting with any of these section headings marks the tree
						// dirty, and the merge is then refused with a clear message.
						if (line.startsWith("modified") 
								|| line.startsWith("added") 
								|| line.startsWith("removed") 
								|| line.startsWith("conflicts") 
								|| line.startsWith("renamed")) 
							commitClean[0] = false;
					}
					
				}, new ErrorLogger()).checkReturnCode();
				
				if (!commitClean[0])
					throw new ScmException("QuickBuild can not proceed to merge with incoming "
							+ "change sets since there are uncommitted files in your working "
							+ "directory.");
				
				cmd = buildBzrCmd().addArgValue("merge").addArgValue(parentBranch);
				
				Context.getLogger().info("Merging with other developers' commits...");
				
				// The second consumer decides the outcome: "Nothing to do" means there is nothing
				// to commit, and "conflicts encountered" aborts the build.
				final boolean[] needToCommit = new boolean[]{true};
				final boolean[] conflictsFound = new boolean[]{false};
				
				ExecuteResult result = cmd.execute(getWorkingDir(), new InfoLogger(), new LineConsumer() {

					@Override
					public void consume(String line) {
						if (line.contains("Nothing to do")) {
							needToCommit[0] = false;
							Context.getLogger().info(line);
						} else if (line.contains("conflicts encountered")) {							
							conflictsFound[0] = true;
							Context.getLogger().error(line);
						} else if (line.startsWith("Text conflict in") || line.startsWith("Conflict")) {
							Context.getLogger().error(line);
						} else {
							Context.getLogger().info(line);
						}
					}
				});
				
				// Conflicts are checked before the return code so the user gets the
				// resolve-and-commit advice.
				if (conflictsFound[0])
					throw new ScmException("Merge conflicts found, please resolve and commit "
							+ "first, and then run proof bulid again.");
				
				result.checkReturnCode();
				
				// Committing makes the merge a local revision, so the missing listing below
				// reports it together with the other local commits.
				if (needToCommit[0]) {
					Context.getLogger().info("Commiting merged result...");
					cmd = buildBzrCmd().addArgLine("ci -m").addArgValue("Merged as result of running QuickBuild proof build.");
					cmd.execute(getWorkingDir(), new InfoLogger(), new LineConsumer() {

						@Override
						public void consume(String line) {
							if (line.startsWith("Committing to") 
									|| line.startsWith("modified") 
									|| line.startsWith("Committed") 
									|| line.startsWith("added") 
									|| line.startsWith("renamed") 
									|| line.startsWith("deleted")) {
								Context.getLogger().info(line);
							} else {
								Context.getLogger().error(line);
							}
						}
					}).checkReturnCode();
				}
		    }
		} else {
			// Limits the listing to the given spec and its ancestors, e.g. revno:100 gives
			// --my-revision ..revno:100.
			missingCmd.addArgLine("--my-revision .." + getRevision());
		}
		
		Context.getLogger().info("Checking local commits...");
		
		ChangeLogConsumer consumer = new ChangeLogConsumer();
		final boolean[] missingFound = new boolean[]{false};
		ExecuteResult result = missingCmd.execute(getWorkingDir(), new LineConsumer() {

			@Override
			public void consume(String line) {
				// Output before the "extra revision(s):" header (Breezy: "extra revision:" or
				// "extra revisions:") is ignored. Only lines after it are parsed as changesets.
				if (line.matches(".*extra revisions?(\\(s\\))?:")) {
					missingFound[0] = true;
				} else if (missingFound[0]) {
					consumer.consume(line);
				}
			}
			
		}, new ErrorLogger());
		
		List<Changeset> changes;
		// The return code is checked only when no header was seen; once changesets were parsed it
		// is not checked.
		if (missingFound[0]) {
			changes = consumer.getChanges();
		} else {
			result.checkReturnCode();
			changes = new ArrayList<>();
		}
		
		List<Modification> mergedModifications = new ArrayList<>();
		for (Changeset change: changes) {
			// A copy, so derived entries can be appended while the original list is iterated.
			List<Modification> modifications = new ArrayList<>(change.getModifications());
			
			// Directory adds and deletes are expanded into one entry per contained path by listing
			// the directory recursively at the previous edition for a delete or the new edition
			// for an add.
			for (final Modification modification: change.getModifications()) {
				if (modification.getPathType() == PathType.DIR) { 
					if (modification.getAction() == Action.DELETE) {
						// Trailing slashes are stripped from the path, e.g. "src/lib/" becomes
						// "src/lib".
						cmd = buildBzrCmd().addArgLine("ls -R -r")
								.addArgValue("revid:" + modification.getPreviousEdition())
								.addArgValue(StringUtils.stripEnd(modification.getPath(), "/"));
						
						cmd.execute(getWorkingDir(), new LineConsumer() {

							@Override
							public void consume(String line) {
								if (StringUtils.isNotBlank(line)) {
									Modification derivedMod = new Modification();
									derivedMod.setAction(Action.DELETE);
									derivedMod.setPath(line);
									derivedMod.setPreviousEdition(modification.getPreviousEdition());
									
									modifications.add(derivedMod);
								}
							}
							
						}, new ErrorLogger()).checkReturnCode();
					} else if (modification.getAction() == Action.ADD) {
						cmd = buildBzrCmd().addArgLine("ls -R -r")
								.addArgValue("revid:" + modification.getEdition())
								.addArgValue(StringUtils.stripEnd(modification.getPath(), "/"));
						
						cmd.execute(getWorkingDir(), new LineConsumer() {

							@Override
							public void consume(String line) {
								if (StringUtils.isNotBlank(line)) {
									Modification derivedMod = new Modification();
									derivedMod.setAction(Action.ADD);
									derivedMod.setPath(line);
									derivedMod.setEdition(modification.getEdition());
									
									modifications.add(derivedMod);
								}
							}
							
						}, new ErrorLogger()).checkReturnCode();
					}
				}
			}
			
			// Folds this changeset's entries, derived ones included, into the list accumulated
			// over all changesets.
			Modification.merge(mergedModifications, modifications);
			
			// Each pass overwrites revision, so after the loop it names the last changeset in
			// listed order, which buildFinished pushes up to; with no changesets revision keeps
			// its previous value.
			setRevision("revid:" + change.getId());
		}
		
		LocalChange localChange = new LocalChange();
		for (Modification each: mergedModifications) {
			// Deleted paths are only recorded; there is no content to fetch for them.
			if (each.getAction() == Action.DELETE) {
				localChange.getDeletePaths().add(each.getPath());
				continue;
			} else if (each.getAction() == Action.ADD) {
				localChange.getAddPaths().add(each.getPath());
			} else {
				localChange.getModifyPaths().add(each.getPath());
			}
			
			// Files mirror their repository path under changeStoreDir, e.g. src/A.java goes to
			// changeStoreDir/src/A.java, after creating the parent directories.
			File destFile = new File(changeStoreDir, each.getPath());
			FileUtils.createDir(destFile.getParentFile());
			// Paths ending with "/" are directories and are only created; files get the content of
			// their edition written by bzr cat.
			if (each.getPath().endsWith("/")) {
				FileUtils.createDir(destFile);
			} else {
				OutputStream os = null;
				try {
					os = new FileOutputStream(destFile);
					
					cmd = buildBzrCmd().addArgLine("cat -r")
							.addArgValue("revid:" + each.getEdition())
							.addArgValue(each.getPath());
					
					cmd.execute(getWorkingDir(), os, new ErrorLogger()).checkReturnCode();
				} catch (FileNotFoundException e) {
					// A destination that cannot be opened is rethrown unchecked, failing the
					// change collection.
					throw new RuntimeException(e);
				} finally {
					// Closing in finally releases the stream whether or not bzr cat succeeds.
					IOUtils.closeQuietly(os);
				}
			}
		}
		
		return localChange;
	}

	private File getWorkingDir() {
		// Every Bazaar command runs in the local repository at localPath.
		return new File(getLocalPath());
	}
	
	private Commandline buildBzrCmd() {
		// Each call returns a fresh Commandline, so arguments never carry over between commands.
		return new Commandline().setExecutable(repository.getBzrPath());
	}
}
