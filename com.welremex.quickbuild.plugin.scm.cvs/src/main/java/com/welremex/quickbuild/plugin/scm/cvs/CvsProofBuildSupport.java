/*
 * Runs proof builds from the CVS working copies on a user's desktop. getLocalChange can first
 * update each listed working copy. It then runs cvs status in every CVS-controlled directory and
 * sorts files into modified, added, removed and merge-conflicted. Changed files are copied into a
 * change store laid out by repository path, and the paths are returned as a LocalChange.
 * buildFinished later evaluates the commit condition and runs cvs commit in each working copy.
 * Both operations create a temporary password file first, pass it to every cvs command through the
 * environment, and delete it in a finally block.
 */
package com.welremex.quickbuild.plugin.scm.cvs;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * CVS implementation of ProofBuildSupport. 
 */
@ScriptApi
public class CvsProofBuildSupport extends ProofBuildSupport<LocalChange> {

	/**
	 * Supplies the cvs command builder, password-file helpers, module list and checkout directory
	 * used by every operation here.
	 */
	private CvsRepository repository;
	
	/**
	 * When non-null, overrides the repository's CVS root for every cvs command run against the
	 * desktop working copies.
	 */
	private String cvsRoot;
	
	private String cvsPassword;
	
	/**
	 * Raw text of one or more paths, split on commas and line breaks by getWorkingCopyDirs.
	 */
	private String workingCopies;
	
	/**
	 * Script expression that must evaluate to a Boolean. The default "true" updates before every
	 * collection.
	 */
	private String updateCondition = "true";
	
	/**
	 * Script expression evaluated after the build. The default commits only when the build
	 * succeeded.
	 */
	private String commitCondition = "build.successful";
	
	private String commitComment;

	@Editable(name="CVS Root", order=10, description="Specify CVS root to be used at the user's desktop. " +
			"If left empty, CVS root specified at repository level will be used.")
	@ScriptApi("Get CVS root used at user's desktop. Null if not specified.")
	@Scriptable
	public String getCvsRoot() {
		return cvsRoot;
	}

	public void setCvsRoot(String cvsRoot) {
		this.cvsRoot = cvsRoot;
	}

	@Editable(name="CVS Password", order=20, description="Specify CVS password to be used at the user's desktop if connecting " +
			"using pserver protocol. If left empty, CVS password defined at repository level will be used.")
	@Password
	@ScriptApi("Get password used at user's desktop. Null if not specified.")
	@Scriptable
	public String getCvsPassword() {
		return cvsPassword;
	}

	public void setCvsPassword(String cvsPassword) {
		this.cvsPassword = cvsPassword;
	}
	
	@Editable(order=100, description="Specify working copy paths at user's desktop. Local change will be collected from " +
			"these working copies and sent to QuickBuild to run a proof build.<br>" +
			"<strong>NOTE:</strong> mutiple working copy paths need to be separated by comma or new line character.")
	@NotEmpty
	@ScriptApi("Get working copies at user's desktop to collect local change from.")
	@Scriptable
	public String getWorkingCopies() {
		return workingCopies;
	}

	public void setWorkingCopies(String workingCopies) {
		this.workingCopies = workingCopies;
	}

	@Editable(order=200, description="Specify the condition to update working copies. If this condition is satisfied, " +
			"the work copies specified above will be updated before local change is collected. " +
			"Updating working copies will make the proof build more accurate and you should normally " +
			"set this condition to <b>true</b>.")
	@Expressions({"always update", "true", "do not update", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to update working copies.")
	@Scriptable
	public String getUpdateCondition() {
		return updateCondition;
	}

	public void setUpdateCondition(String updateCondition) {
		this.updateCondition = updateCondition;
	}

	@Editable(order=300, description="Specify the condition to commit local change. " +
			"If this condition is satisfied, local change in the workspace " +
			"specified above will be commit after the build finishes.")
	@Expressions({"commit only when build is successful", "build.successful", 
		"always commit", "true", "do not commit", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to commit local change after build finishes.")
	@Scriptable
	public String getCommitCondition() {
		return commitCondition;
	}

	public void setCommitCondition(String commitCondition) {
		this.commitCondition = commitCondition;
	}

	@Editable(order=400, description="Specify the comment when commit the local change. " +
			"This property only takes effect if the commit condition specified above is " +
			"satisfied.")
	@Multiline
	@ScriptApi("Get commit comment of local change. Null if not specified.")
	@Scriptable
	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	public CvsProofBuildSupport(CvsRepository repository) {
		this.repository = repository;
	}
	
	/**
	 * Treats each newline, carriage return and comma as a separator, so "a,b\nc" yields three File
	 * objects. Each token is used as given.
	 */
	private List<File> getWorkingCopyDirs() {
		List<File> workingCopies = new ArrayList<File>();
		for (String each: StringUtils.split(getWorkingCopies(), "\n\r,")) 
			workingCopies.add(new File(each));
		return workingCopies;
	}
	
	@Override
	public void buildFinished() {
		// The cast requires the commit condition to evaluate to a Boolean. The evaluation context
		// is built from the repository with no further values.
		boolean isCommit = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getCommitCondition(), Context.buildEvalContext(repository, null)); 
		if (isCommit) {
			Context.getLogger().info("Committing local change...");
			// One password file serves every working copy, and the desktop password wins when set.
			// The finally block removes the file even when a commit fails.
			File passwdFile = repository.createPasswdFile(getCvsPassword()!=null?getCvsPassword():repository.getCvsPassword());
			try {
				for (File workingCopy: getWorkingCopyDirs()) {
					Commandline cmdline = repository.buildCvsCmd(getCvsRoot()!=null?getCvsRoot():repository.getCvsRoot());
					// -Q quiets cvs when info logging is off, since its normal output would
					// otherwise go to the info log unseen.
					if (!Context.getLogger().isInfoEnabled())
						cmdline.addArgValue("-Q");
					// "commit -m" becomes two arguments, so the comment added next is the -m value
					// as a single argument.
					cmdline.createArgument().setLine("commit -m");
					if (getCommitComment() != null)
						cmdline.addArgValue(getCommitComment());
					else
						cmdline.addArgValue("Committed by QuickBuild as result of proof build.");
					
					// Standard output goes to the info log. On error output, the routine
					// "Examining" progress lines drop to debug and anything else is a warning.
					// checkReturnCode makes a failed commit stop the loop, so later working copies
					// are left uncommitted.
					cmdline.execute(workingCopy, repository.createPasswdEnv(passwdFile), new LineConsumer.InfoLogger(), new LineConsumer() {

						@Override
						public void consume(String line) {
							if (!line.startsWith("cvs commit: Examining"))
								Context.getLogger().warn(line);
							else
								Context.getLogger().debug(line);
						}
					}).checkReturnCode();
				}
			} finally {
				FileUtils.deleteFile(passwdFile);
			}
		}
	}
	
	/**
	 * Returns a path under the repository's checkout directory only when FileUtils.getRelativePath
	 * places repositoryPath within one of the listed modules. A path outside every module yields
	 * null.
	 */
	@Override
	public File getCheckoutFile(String repositoryPath) {
		for (String each: repository.listModules()) {
			if (FileUtils.getRelativePath(repositoryPath, each) != null)
				return new File(repository.getDestDir(), repositoryPath);
		}
		return null;
	}
	
	/**
	 * Adds dir, then recurses into each subdirectory except the CVS admin directories themselves.
	 * A directory with no CVS subdirectory stops the descent, so unversioned trees are never
	 * scanned. The list comes out in pre-order, each parent before its children.
	 */
	private static List<File> listCvsDirs(File dir, List<File> dirs) {
		if (new File(dir, "CVS").isDirectory()) {
			dirs.add(dir);
			for (File child: dir.listFiles()) {
				if (child.isDirectory() && !child.getName().equals("CVS"))
					listCvsDirs(child, dirs);
			}
		}
		return dirs;
	}
	
	private String readRepositoryPath(File file) {
		// Reads the CVS/Repository file next to the given file. For "proj/src" there and file
		// A.java, the result is "proj/src/A.java". A "." entry means the repository top level, so
		// the result is just "A.java".
		String repositoryPath = FileUtils.readFileAsString(new File(file.getParentFile(), "CVS/Repository")).trim();
		if (repositoryPath.equals(".")) {
			return file.getName();
		} else {
			return repositoryPath + "/" + file.getName();
		}
	}
	
	@Override
	public LocalChange getLocalChange(final File changeStoreDir) {
		// The password file is created before the update condition is even evaluated, and the
		// outer finally deletes it on every exit path, including a thrown conflict error.
		File passwdFile = repository.createPasswdFile(getCvsPassword()!=null?getCvsPassword():repository.getCvsPassword());
		try {
			boolean isUpdate = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getUpdateCondition(), Context.buildEvalContext(repository, null));
			if (isUpdate) {
				Context.getLogger().info("Updating working copies...");
				
				for (File workingCopy: getWorkingCopyDirs()) {
					Commandline cmdline = repository.buildCvsCmd(getCvsRoot()!=null?getCvsRoot():repository.getCvsRoot());
					if (!Context.getLogger().isInfoEnabled())
						cmdline.addArgValue("-Q");
					// -P prunes empty directories and -d creates directories that were added in
					// the repository, so the status scan below sees the current layout.
					cmdline.addArgLine("update -P -d");
					// Routine "cvs server: Updating" lines go to debug, and any other error output
					// is logged as a warning. A failed update aborts the collection.
					cmdline.execute(workingCopy, repository.createPasswdEnv(passwdFile), new LineConsumer.InfoLogger(), new LineConsumer() {

						@Override
						public void consume(String line) {
							if (!line.startsWith("cvs server: Updating"))
								Context.getLogger().warn(line);
							else
								Context.getLogger().debug(line);
						}
					}).checkReturnCode();
				}
			}
			
			Context.getLogger().info("Checking status of working copies...");
			
			// One LocalChange gathers paths from all working copies. The lists below are fresh for
			// each working copy.
			LocalChange change = new LocalChange();
			for (final File workingCopy: getWorkingCopyDirs()) {
				// A one-element array lets the anonymous consumer set the flag, because locals it
				// captures must be effectively final.
				final Boolean[] conflictsFound = new Boolean[1];
				conflictsFound[0] = false;
				// Files cvs reports as having had conflicts on merge. Whether each conflict was
				// resolved is decided after the scan by comparing timestamps.
				final List<File> potentialConflicts = new ArrayList<File>();
				final List<File> modifiedFiles = new ArrayList<File>();
				final List<File> addedFiles = new ArrayList<File>();
				final List<File> deletedFiles = new ArrayList<File>();
				// cvs writes its "Examining" lines to the error output, out of order with the file
				// lines, so the status is taken directory by directory (-l) and file names are
				// resolved against the directory it runs in. Both the "cvs server:" and "cvs
				// status:" prefixes are accepted.
				for (final File dir: listCvsDirs(workingCopy, new ArrayList<File>())) {
					Commandline cmdline = repository.buildCvsCmd(getCvsRoot()!=null?getCvsRoot():repository.getCvsRoot());
					cmdline.createArgument().setValue("status");
					// -l stops cvs from recursing, since listCvsDirs already visits every
					// controlled directory once.
					cmdline.createArgument().setValue("-l");
					cmdline.execute(dir, repository.createPasswdEnv(passwdFile), new LineConsumer() {

						// Directory that following file names resolve against. It starts at the
						// directory cvs runs in, and each Examining line moves it.
						private File examineDir = dir;
						
						@Override
						public void consume(String line) {
							if (line.startsWith("cvs server: Examining ")) {
								Context.getLogger().debug(line);
								// "cvs server: Examining sub" points later names at dir/sub, and
								// "." resets to dir itself.
								String subdir = line.substring("cvs server: Examining ".length());
								if (!subdir.equals(".")) {
									examineDir = new File(dir, subdir);
								} else {
									examineDir = dir;
								}
							} else if (line.startsWith("cvs status: Examining ")) {
								Context.getLogger().debug(line);
								String subdir = line.substring("cvs status: Examining ".length());
								if (!subdir.equals(".")) {
									examineDir = new File(dir, subdir);
								} else {
									examineDir = dir;
								}
							} else if (line.contains("Status: Unresolved Conflict")) {
								Context.getLogger().error(line);
								conflictsFound[0] = true;
							} else if (line.contains("Status: File had conflicts on merge")) {
								Context.getLogger().error(line);
								// The name sits between "File:" and "Status:". A line "File:
								// A.java  Status: Locally Modified" yields "A.java" after
								// trimming.
								String fileName = StringUtils.substringBefore(StringUtils.substringAfter(line, "File:"), "Status:");
								fileName = fileName.trim();
								potentialConflicts.add(new File(examineDir, fileName));
							} else if (line.contains("Status: Locally Modified")) {
								Context.getLogger().debug(line);
								String fileName = StringUtils.substringBefore(StringUtils.substringAfter(line, "File:"), "Status:");
								fileName = fileName.trim();
								modifiedFiles.add(new File(examineDir, fileName));
							} else if (line.contains("Status: Locally Added")) {
								Context.getLogger().debug(line);
								String fileName = StringUtils.substringBefore(StringUtils.substringAfter(line, "File:"), "Status:");
								fileName = fileName.trim();
								addedFiles.add(new File(examineDir, fileName));
							} else if (line.contains("Status: Locally Removed")) {
								Context.getLogger().debug(line);
								// Removed files are reported as "File: no file A.java", so the
								// name is the text after "File: no file".
								String fileName = StringUtils.substringBefore(StringUtils.substringAfter(line, "File: no file"), "Status:");
								fileName = fileName.trim();
								deletedFiles.add(new File(examineDir, fileName));
							} else {
								Context.getLogger().debug(line);
							}
						}
						
					}, null).checkReturnCode();
				}
				
				// This runs after every directory of this working copy has been scanned, and
				// before any of its files are copied.
				if (conflictsFound[0])
					throw new QuickbuildException("Failed to collect local change: conflicts found in user's working copies");
				
				// For each merged file, its CVS/Entries line starting with "/name/" is found. The
				// text after "Result of merge+" up to the next slash is parsed as a UTC time. A
				// file with no matching entry line is skipped.
				for (File file: potentialConflicts) {
					File entryFile = new File(file.getParentFile(), "CVS/Entries");
					
					for (String fileLine: FileUtils.readFileAsLines(entryFile)) {
						if (fileLine.startsWith("/" + file.getName() + "/")) {
							Date conflictDate = CvsRepository.ENTRY_DATETIME_FORMATTER.parseDateTime(
									StringUtils.substringBefore(
											StringUtils.substringAfter(fileLine.substring(("/" + file.getName()).length()), "Result of merge+"), "/") + " +0000").toDate();
							// A file last modified less than two seconds after the merge time is
							// taken as untouched since the merge, meaning the conflict was never
							// resolved. Otherwise the file is treated as a plain modification.
							if (file.lastModified() - conflictDate.getTime() < 2000) 
								throw new QuickbuildException("Failed to collect local change: conflicts found in user's working copies");
							String repositoryPath = readRepositoryPath(file);
							// Copies keep the repository layout, so proj/src/A.java lands at
							// changeStoreDir/proj/src/A.java.
							FileUtils.copyFile(file, new File(changeStoreDir, repositoryPath));
							change.getModifyPaths().add(repositoryPath);
							break;
						}
					}
				}
				
				for (File file: modifiedFiles) {
					String repositoryPath = readRepositoryPath(file);
					FileUtils.copyFile(file, new File(changeStoreDir, repositoryPath));
					change.getModifyPaths().add(repositoryPath);
				}
				
				// Added files are copied like modified ones but recorded as additions.
				for (File file: addedFiles) {
					String repositoryPath = readRepositoryPath(file);
					FileUtils.copyFile(file, new File(changeStoreDir, repositoryPath));
					change.getAddPaths().add(repositoryPath);
				}
				
				// Deleted files have no content to copy, so only their repository paths are
				// recorded.
				for (File file: deletedFiles) {
					String repositoryPath = readRepositoryPath(file);
					change.getDeletePaths().add(repositoryPath);
				}
			}
			return change;
		} finally {
			FileUtils.deleteFile(passwdFile);
		}
	}

	@ScriptApi("Get the repository object.")
	public CvsRepository getRepository() {
		return repository;
	}
	
}
