package com.welremex.quickbuild.plugin.scm.git;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads files of the local git repository with "git show revision:path". Repository paths are
 * relative to the working directory of the repository.
 */
public class GitSourceViewSupport extends SourceViewSupport<GitRevision> {

	private static final long serialVersionUID = 1L;

	public GitSourceViewSupport(GitRepository repository) {
		super(repository);
	}

	@Override
	public GitRepository getRepository() {
		return (GitRepository) super.getRepository();
	}
	
	@Override
	public String getRepositoryPath(String checkoutPath) {
		File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
		String relativePath = FileUtils.getRelativePath(checkoutFile.getAbsolutePath(), 
				getRepository().getWorkingDir().getAbsolutePath());
		if (StringUtils.isEmpty(relativePath))
			return null;
		else
			return StringUtils.stripStart(relativePath, "/");
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, GitRevision revision) {
		return new GitCli(getRepository()).show(StringUtils.stripStart(repositoryPath, "/\\"), revision);
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		return readSourceByRevision(repositoryPath, new GitRevision(edition));
	}

}
