/*
 * Provides source viewing for a repo checkout, mapping workspace file paths to paths inside the
 * repository working directory. For a path, it picks the manifest project whose directory holds
 * the file. It then runs git show on the file, relative to that project, inside that project's
 * directory. A build revision is a date, so it is first resolved to a commit in that project; an
 * edition is used as a git revision directly.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.git.GitRevision;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RepoSourceViewSupport extends SourceViewSupport<RepoRevision> {

	private static final long serialVersionUID = 1L;

	public RepoSourceViewSupport(RepoRepository repository) {
		super(repository);
	}

	/**
	 * Resolves both paths canonically so symlinks and ".." match, then strips any leading slash.
	 * Returns null when the relative path is null or empty, e.g. for the working directory itself.
	 * An IOException is rethrown as RuntimeException.
	 */
	public String getRepositoryPath(String checkoutPath) {
		String relativePath;
		try {
			File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(),
					checkoutPath);

			String checkoutFileCanonicalPath = checkoutFile.getCanonicalPath();
			String destDirCanonicalPath = getWorkingDir().getCanonicalPath();

			Context.getLogger()
					.debug("Calculating repository path...");
			Context.getLogger().debug(
					"Path to checkout file: " + checkoutFileCanonicalPath);
			Context.getLogger().debug(
					"Path to repository destination directory: "
							+ destDirCanonicalPath);
			
			relativePath = FileUtils.getRelativePath(checkoutFile.getCanonicalPath(), 
					getWorkingDir().getCanonicalPath());
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		if (relativePath == null || relativePath.length() == 0) {
			return null;
		}
		
		relativePath = StringUtils.stripStart(relativePath, "/");
		return relativePath;
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath,
			RepoRevision revision) {
		// Resolves the date to this project's commit, then delegates to show(); empty git output
		// raises QuickbuildException.
		RepoProject project = getProjectOfPath(repositoryPath);
		Commandline command = new GitCommand().revision(revision.getDate());
		LineListConsumer consumer = new LineListConsumer("UTF-8");
		command.execute(new File(getWorkingDir(), project.getPath()), consumer, 
				new LineConsumer.ErrorLogger("UTF-8"));
		String rev = consumer.firstLine();
		if (Strings.isNullOrEmpty(rev)) {
			throw new QuickbuildException("Unable to detect the repository revision for project " + project.getPath());
		}
		
		// then show the actual content for the revision
		return show(repositoryPath, new GitRevision(rev));
	}

	public List<String> readSourceByEdition(String repositoryPath,
			String edition) {
		return show(repositoryPath, new GitRevision(edition));
	}

	@Override
	public RepoRepository getRepository() {
		return (RepoRepository)super.getRepository();
	}

	public File getWorkingDir() {
		return getRepository().getWorkingDir();
	}

	/**
	 * Picks the longest matching project path prefix. For example, with projects "a" and "a/b",
	 * the path "a/b/c.txt" maps to "a/b". No match throws QuickbuildException.
	 */
	RepoProject getProjectOfPath(String repositoryPath) {
		File workingDir = getWorkingDir();
		if (!workingDir.exists()) {
			throw new QuickbuildException("Local repository directory does not exist.");
		}
		
		File dotRepo = new File(workingDir, ".repo");
		RepoManifest manifest = RepoManifest.readFrom(dotRepo);
		
		RepoProject current = null;
		for (RepoProject each : manifest.getProjects()) {
			if (repositoryPath.startsWith(each.getPath())) {
				if (current == null) {
					current = each;
				} else {
					if (current.getPath().length() < each.getPath().length()) {
						current = each;
					}
				}
			}
		}
		
		if (current == null) {
			throw new QuickbuildException("No project found for file " + repositoryPath);
		}
		
		return current;
	}

	public List<String> show(String path, GitRevision rev) {
		File workingDir = getWorkingDir();
		if (!workingDir.exists()) {
			throw new QuickbuildException("Local repository directory does not exist.");
		}

		RepoProject current = getProjectOfPath(path);
		LineListConsumer handler = new LineListConsumer(Log.LogLevel.DEBUG, "UTF-8");
		File dir = new File(workingDir, current.getPath());
		// The file name is relative to the project, e.g. path "a/b/c.txt" in project "a/b" gives
		// "c.txt", which git show expects.
		String fileName = FileUtils.getRelativePath(path, current.getPath());
		fileName = StringUtils.stripStart(fileName, "/");
		
		Commandline command = new GitCommand().show(fileName, rev.toString());
		command.execute(dir, handler, new LineConsumer.ErrorLogger("UTF-8"));

		// Returns whatever lines git printed; the exit code is not checked.
		return handler.getLines();
	}
}
