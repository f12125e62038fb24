/*
 * Maps workspace checkout paths to paths relative to the repository's working directory. It reads
 * a file's lines at a given revision through a new BazaarCli on each call.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads files of the branch with "bzr cat -r revid:...". Repository paths are relative to the
 * branch url, which is checked out into the working directory.
 */
public class BzrSourceViewSupport extends SourceViewSupport<BzrRevision> {

	private static final long serialVersionUID = 1L;

	public BzrSourceViewSupport(BzrRepository repository) {
		super(repository);
	}

	@Override
	public BzrRepository getRepository() {
		return (BzrRepository) super.getRepository();
	}
	
	@Override
	public String getRepositoryPath(String checkoutPath) {
		// The checkout path is resolved under the workspace dir and made relative to the
		// repository working dir. An empty result gives null, and any leading "/" is stripped.
		File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
		String relativePath = FileUtils.getRelativePath(checkoutFile.getAbsolutePath(), 
				getRepository().getWorkingDir().getAbsolutePath());
		if (StringUtils.isEmpty(relativePath))
			return null;
		else
			return StringUtils.stripStart(relativePath, "/");
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, BzrRevision revision) {
		// A revision is read through its value string, so both read methods reach the same cat
		// call, where an empty or "0" value gives null.
		return readSourceByEdition(repositoryPath, revision.getValue());
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		return new BazaarCli(getRepository()).cat(repositoryPath, edition);
	}

}
