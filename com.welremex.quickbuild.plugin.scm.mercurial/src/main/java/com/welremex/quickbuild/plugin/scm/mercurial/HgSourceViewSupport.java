/*
 * Serves file contents from the local Mercurial repository for source viewing. A checkout path
 * under the workspace is mapped to a path relative to the repository's working directory. Both
 * read methods end in readSourceByEdition, which hands the path, with leading separators removed,
 * and the edition to HgCli.show.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads files of the local mercurial repository with "hg cat -r". Repository paths are relative to
 * the working directory of the repository.
 */
public class HgSourceViewSupport extends SourceViewSupport<HgRevision> {

	private static final long serialVersionUID = 1L;

	public HgSourceViewSupport(HgRepository repository) {
		super(repository);
	}

	@Override
	public HgRepository getRepository() {
		return (HgRepository) super.getRepository();
	}
	
	@Override
	public String getRepositoryPath(String checkoutPath) {
		// The checkout path is taken relative to the configured workspace directory, then made
		// relative to the repository's working directory, so the two directories must share the
		// same absolute base for a match.
		File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
		String relativePath = FileUtils.getRelativePath(checkoutFile.getAbsolutePath(), 
				getRepository().getWorkingDir().getAbsolutePath());
		// An empty relative path yields null rather than an empty string, and a leading "/" is
		// stripped so callers get a plain relative path.
		if (StringUtils.isEmpty(relativePath))
			return null;
		else
			return StringUtils.stripStart(relativePath, "/");
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, HgRevision revision) {
		// A revision is read by passing its value as the edition, so both read paths go through
		// the same hg call.
		return readSourceByEdition(repositoryPath, revision.getValue());
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		// Both "/" and "\" are stripped here, so an absolute-looking or Windows-style path such as
		// "\a.txt" becomes "a.txt" before it reaches hg.
		return new HgCli(getRepository()).show(StringUtils.stripStart(repositoryPath, "/\\"), edition);
	}

}
