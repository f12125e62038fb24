/*
 * Reads file contents and resolves depot paths for source viewing, running p4 with the
 * repository's credentials. The two read methods use p4 print -q -o to write a depot file at a
 * given point into a temporary file, return its lines, and delete the file in a finally block.
 * getRepositoryPath asks p4 where for the depot path of a workspace file.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.List;

public class P4SourceViewSupport extends SourceViewSupport<PerforceRevision> {

	public P4SourceViewSupport(PerforceRepository repository) {
		super(repository);
	}

	@Override
	public PerforceRepository getRepository() {
		return (PerforceRepository) super.getRepository();
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, PerforceRevision revision) {
		Commandline cmdline = getRepository().buildP4Cmd(
				getRepository().getUserName(), getRepository().getPassword());
		File tempFile = FileUtils.createTempFile("p4sourceview");
		try {
			// The file spec is the path, '@', then the revision's string form.
			cmdline.addArgLine("print -q -o").addArgValue(tempFile.getAbsolutePath()).
					addArgValue(repositoryPath + "@" + revision);
			cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			return FileUtils.readFileAsLines(tempFile);
		} finally {
			FileUtils.deleteFile(tempFile);
		}
	}

	/**
	 * Unlike readSourceByRevision, the edition is appended with no separator, so it must carry its
	 * own '#' or '@' prefix; for example, '#3' gives //depot/a.c#3.
	 */
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		Commandline cmdline = getRepository().buildP4Cmd(
				getRepository().getUserName(), getRepository().getPassword());
		File tempFile = FileUtils.createTempFile("p4sourceview");
		try {
			cmdline.addArgLine("print -q -o").addArgValue(tempFile.getAbsolutePath()).
					addArgValue(repositoryPath + edition);
			cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			return FileUtils.readFileAsLines(tempFile);
		} finally {
			FileUtils.deleteFile(tempFile);
		}
	}
	
	/**
	 * Runs the repository's setupClient, then p4 where on the file's absolute path under the
	 * workspace directory, against the repository's client.
	 */
	public String getRepositoryPath(String checkoutPath) {
		getRepository().setupClient();		
		Commandline cmdline = getRepository().buildP4Cmd(
				getRepository().getUserName(), getRepository().getPassword());
		cmdline.addArgLine("-c " + getRepository().getClientNameProvider().getClientName()).addArgValue("where");
		File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
		cmdline.addArgValue(checkoutFile.getAbsolutePath());
		
		// A one-element array, so the anonymous consumer can store its result; if several lines
		// arrive, the last one wins.
		final String[] path = new String[]{null};
		Commandline.ExecuteResult result = cmdline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// A where line such as '//depot/a.c //client/a.c /ws/a.c' is cut before its last
				// '//', leaving '//depot/a.c'.
				path[0] = StringUtils.substringBeforeLast(line, "//").trim();
			}
			
		}, new LineConsumer.WarnLogger());
		// A nonzero exit returns null, because checkReturnCode is not called here.
		if (result.getReturnCode() == 0)
			return path[0];
		else
			return null;
	}

}
