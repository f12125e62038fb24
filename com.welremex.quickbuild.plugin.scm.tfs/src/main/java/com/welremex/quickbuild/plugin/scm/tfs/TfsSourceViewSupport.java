package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads files from the server with "tf view" (or "tf print" of the TEE client). Repository paths
 * are server paths such as "$/project/src/a.txt"; a checkout path is mapped through the working
 * folder holding it.
 */
public class TfsSourceViewSupport extends SourceViewSupport<TfsRevision> {

	private static final long serialVersionUID = 1L;

	public TfsSourceViewSupport(TfsRepository repository) {
		super(repository);
	}

	@Override
	public TfsRepository getRepository() {
		return (TfsRepository) super.getRepository();
	}
	
	/**
	 * Picks the deepest working folder whose local path holds the checkout file.
	 */
	@Override
	public String getRepositoryPath(String checkoutPath) {
		String filePath = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath).getAbsolutePath();
		String result = null;
		int matchedLength = -1;
		for (WorkingFolder folder: getRepository().getEvaluatedFolders()) {
			if (folder.isCloaked() || StringUtils.isEmpty(folder.getLocalPath()))
				continue;
			String relativePath = FileUtils.getRelativePath(filePath, folder.getLocalPath());
			if (relativePath != null && folder.getLocalPath().length() > matchedLength) {
				matchedLength = folder.getLocalPath().length();
				result = StringUtils.stripEnd(folder.getServerPath(), "/") + relativePath;
			}
		}
		return result;
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, TfsRevision revision) {
		return getRepository().getCli().view(repositoryPath, revision.toChangesetId());
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		return getRepository().getCli().view(repositoryPath, "C" + edition);
	}

}
