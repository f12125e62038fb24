/*
 * Both ss invocations go through buildCmd, so they share the repository's executable,
 * authentication switches, environment and COMMAND_INPUT, and each runs from a working copy's
 * directory. getLocalChange turns the Status listing into repository paths such as $/proj/a.txt.
 * It copies the matching files that exist on disk into the change store and records them as
 * modifications. buildFinished later evaluates commitCondition through the ScriptEngine and, when
 * the result is true, checks every working copy in. getCheckoutFile maps such a path back into the
 * build's destination directory.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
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
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Proof build support for Visual SourceSafe. Files checked out in the users' working copies make
 * up the local change ("ss Status"); they are checked in ("ss Checkin") once the build finishes
 * if the commit condition holds.
 */
@ScriptApi
public class VssProofBuildSupport extends ProofBuildSupport<LocalChange> {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the ss command, credentials, environment, project and destination directory used by
	 * every method here; it is set once by the constructor.
	 */
	private VssRepository repository;
	
	private List<WorkingCopy> workingCopies = new ArrayList<WorkingCopy>();
	
	/**
	 * Script expression evaluated in buildFinished; the result is cast to Boolean, so the
	 * expression must evaluate to a boolean.
	 */
	private String commitCondition = "build.successful";
	
	/**
	 * Null or blank makes buildFinished use a fixed check-in comment.
	 */
	private String commitComment;
	
	public VssProofBuildSupport(VssRepository repository) {
		this.repository = repository;
	}
	
	@Editable(order=100, description="Specify working copies at user's desktop. Files checked out in these "
			+ "working copies are sent to QuickBuild as local change to run a proof build.")
	@NotEmpty
	@ScriptApi("Get working copies at user's desktop to collect local change from.")
	public List<WorkingCopy> getWorkingCopies() {
		return workingCopies;
	}

	public void setWorkingCopies(List<WorkingCopy> workingCopies) {
		this.workingCopies = workingCopies;
	}

	@Editable(order=300, description="Specify the condition to check in local change. If this condition is "
			+ "satisfied, files checked out in the working copies will be checked in after the build finishes.")
	@Expressions({"commit only when build is successful", "build.successful", "always commit", "true", 
		"do not commit", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to check in local change after build finishes.")
	@Scriptable
	public String getCommitCondition() {
		return commitCondition;
	}

	public void setCommitCondition(String commitCondition) {
		this.commitCondition = commitCondition;
	}

	@Editable(order=400, description="Specify the comment when check in the local change.")
	@Multiline
	@ScriptApi("Get check in comment of local change. Null if not specified.")
	@Scriptable
	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	@ScriptApi("Get the repository object.")
	public VssRepository getRepository() {
		return repository;
	}
	
	/**
	 * Produces "ss <command> <project>" plus the repository's user and password switches; callers
	 * append their own switches after this.
	 */
	private Commandline buildCmd(String command, String project) {
		Commandline cmdline = repository.buildVssCmd().addArgValue(command).addArgValue(project);
		repository.addAuthenticationSwitches(cmdline, repository.getVssUser(), repository.getVssPassword());
		return cmdline;
	}
	
	@Override
	public void buildFinished() {
		// A result that is not a Boolean fails the cast, and a null result fails the unboxing,
		// before any check-in starts.
		boolean isCommit = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getCommitCondition(), 
				Context.buildEvalContext(this, null));
		if (isCommit) {
			Context.getLogger().info("Checking in local change...");
			for (WorkingCopy each: getWorkingCopies()) {
				Commandline cmdline = buildCmd("Checkin", VssRepository.normalizeProject(each.getProject()));
				// -R extends the check-in to subprojects, matching the recursive Status listing
				// that found the files.
				cmdline.addArgLine("-R -I-Y");
				// The comment is glued to -C as a single argument; for example, the comment
				// "fixed" gives "-Cfixed".
				if (StringUtils.isNotBlank(getCommitComment()))
					cmdline.addArgValue("-C" + getCommitComment());
				else
					cmdline.addArgValue("-CChecked in by QuickBuild as result of proof build.");
				// checkReturnCode rejects a failing ss run, which also stops the loop before any
				// later working copy is checked in.
				cmdline.execute(new File(each.getDir()), repository.buildVssEnv(), new LineConsumer.InfoLogger(), 
						new LineConsumer.WarnLogger(), VssRepository.COMMAND_INPUT).checkReturnCode();
			}
		}
	}

	/**
	 * A path below the project of the repository maps to the same place below its destination
	 * directory.
	 */
	@Override
	public File getCheckoutFile(String path) {
		// Null when the path is not below the repository project; for example, with project $/proj
		// and destination src, $/proj/a.txt maps to src/a.txt.
		String relativePath = FileUtils.getRelativePath(path, repository.getNormalizedProject());
		if (relativePath != null)
			return new File(repository.getDestDir(), relativePath);
		else
			return null;
	}

	/**
	 * Lists the files checked out below each working copy's project with "ss Status -R". The
	 * output names each project ("$/prj/dir:") followed by one line per checked out file starting
	 * with the file name.
	 */
	@Override
	public LocalChange getLocalChange(File changeStoreDir) {
		LocalChange change = new LocalChange();
		for (final WorkingCopy each: getWorkingCopies()) {
			final String project = VssRepository.normalizeProject(each.getProject());
			final File dir = new File(each.getDir());
			// Filled by the line consumer while ss runs and read only after execute returns.
			final List<String> checkedOutPaths = new ArrayList<String>();
			Commandline cmdline = buildCmd("Status", project);
			cmdline.addArgLine("-R");
			Commandline.ExecuteResult result = cmdline.execute(dir, repository.buildVssEnv(), new LineConsumer() {

				// Starts as the working copy project, so file lines that come before any "$/...:"
				// header are placed under it.
				private String currentProject = project;
				
				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					String trimmed = line.trim();
					if (trimmed.length() == 0 || trimmed.startsWith("No checked out files"))
						return;
					if (trimmed.startsWith("$/") && trimmed.endsWith(":")) {
						// A header such as "$/proj/sub:" makes "$/proj/sub" the prefix for the
						// file lines that follow; the colon and any trailing slash are removed.
						currentProject = StringUtils.stripEnd(trimmed.substring(0, trimmed.length() - 1), "/");
					} else {
						// Only the first whitespace-separated token is used as the file name; the
						// rest of the line is ignored.
						String fileName = StringUtils.split(trimmed)[0];
						checkedOutPaths.add(currentProject + "/" + fileName);
					}
				}
				
			}, new LineConsumer.WarnLogger(), VssRepository.COMMAND_INPUT);
			// ss returns 1 when no file is checked out.
			if (result.getReturnCode() != 0 && result.getReturnCode() != 1)
				result.checkReturnCode();
			
			for (String path: checkedOutPaths) {
				// Paths outside the working copy project are dropped; for example, project $/proj
				// and path $/proj/sub/b.txt give sub/b.txt, resolved against the working copy
				// directory.
				String relativePath = FileUtils.getRelativePath(path, project);
				if (relativePath == null)
					continue;
				File file = new File(dir, relativePath);
				// A listed file that is missing locally is not reported, and every kept file is
				// recorded as a modification, never as an addition or deletion.
				if (file.isFile()) {
					FileUtils.copyFile(file, change.getStoredFile(changeStoreDir, path));
					change.getModifyPaths().add(path);
				}
			}
		}
		return change;
	}
	
}
