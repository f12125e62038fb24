package com.welremex.quickbuild.plugin.scm.svn;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads files with "svn cat". Repository paths are paths below the repository root, such as
 * "/trunk/src/a.txt", as recorded in the modifications of svn changesets.
 */
public class SvnSourceViewSupport extends SourceViewSupport<SvnRevision> {

	private static final long serialVersionUID = 1L;

	public SvnSourceViewSupport(SvnRepository repository) {
		super(repository);
	}

	@Override
	public SvnRepository getRepository() {
		return (SvnRepository) super.getRepository();
	}
	
	/**
	 * The checkout path relative to the destination directory, put under the path of the checkout
	 * url below the repository root. Null for files outside the destination directory.
	 */
	@Override
	public String getRepositoryPath(String checkoutPath) {
		File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
		String relativePath = FileUtils.getRelativePath(checkoutFile.getAbsolutePath(), 
				getRepository().getDestDir().getAbsolutePath());
		if (relativePath == null)
			return null;
		String topRepositoryPath = getRepository().getNormalizedUrls().getSecond().substring(
				getRepository().getNormalizedUrls().getFirst().length());
		return StringUtils.stripEnd(topRepositoryPath, "/") + relativePath;
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, SvnRevision revision) {
		return readSourceByEdition(repositoryPath, revision.getValue());
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		SvnRepository repository = getRepository();
		String url = StringUtils.stripEnd(repository.getNormalizedUrls().getFirst(), "/") 
				+ "/" + StringUtils.stripStart(repositoryPath, "/");
		Commandline cmdline = repository.buildSvnCmd();
		cmdline.addArgValue("cat").addArgValue("--non-interactive");
		repository.addAuthenticationSwitches(cmdline, repository.getUserName(), repository.getPassword());
		cmdline.addArgValue("-r").addArgValue(edition).addArgValue(url + "@" + edition);
		
		final List<String> lines = new ArrayList<String>();
		cmdline.execute(new LineConsumer("UTF-8") {

			@Override
			public void consume(String line) {
				lines.add(line);
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		return lines;
	}

}
