/*
 * Maps workspace checkout paths to CVS repository paths and reads a file's lines at a given date,
 * tag or revision. Reading checks the single file out with cvs co into a fresh temporary
 * directory, reads it, then removes both that directory and the password file in finally blocks.
 */
package com.welremex.quickbuild.plugin.scm.cvs;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class CvsSourceViewSupport extends SourceViewSupport<CvsRevision> {

	public CvsSourceViewSupport(CvsRepository repository) {
		super(repository);
	}

	@Override
	public CvsRepository getRepository() {
		return (CvsRepository) super.getRepository();
	}
	
	@Override
	public String getRepositoryPath(String checkoutPath) {
		String relativePath;
		try {
			File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
			relativePath = FileUtils.getRelativePath(checkoutFile.getCanonicalPath(), getRepository().getDestDir().getCanonicalPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		if (relativePath != null) {
			for (String each: getRepository().listModules()) {
				if (FileUtils.getRelativePath(relativePath, each) != null)
					return StringUtils.stripStart(relativePath, "/");
			}
		}
		
		return null;
	}

	private List<String> readFile(String repositoryPath, List<String> versionArgs) {
		File passwdFile = getRepository().createPasswdFile(getRepository().getCvsPassword());
		try {
			Commandline cmdline = getRepository().buildCvsCmd(getRepository().getCvsRoot());
			
			cmdline.addArgValue("co");
			for (String arg: versionArgs)
				cmdline.addArgValue(arg);
			
			// A random UUID name keeps concurrent reads apart. cvs runs in the temp directory, and
			// -d makes it check out into that name.
			File destDir = new File(Bootstrap.getTempDir(), UUID.randomUUID().toString());
			cmdline.addArgValue("-d").addArgValue(destDir.getName()).addArgValue(repositoryPath);
			
			try {
				cmdline.execute(destDir.getParentFile(), getRepository().createPasswdEnv(passwdFile), new LineConsumer.InfoLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			
				// The checked-out file is looked up by the last segment of repositoryPath directly
				// under destDir.
				String fileName = StringUtils.substringAfterLast(repositoryPath, "/");
				File file = new File(destDir, fileName);
				if (file.exists() && file.isFile()) {
					return FileUtils.readFileAsLines(file);
				}
				// Null when the checkout produced no regular file with that name.
				return null;
			} finally {
				if (destDir.exists())
					FileUtils.deleteDir(destDir);
			}
		} finally {
			FileUtils.deleteFile(passwdFile);
		}
	}
	
	@Override
	public List<String> readSourceByRevision(String repositoryPath, CvsRevision revision) {
		List<String> versionArgs = new ArrayList<String>();
		// A tag is used on its own. Otherwise the configured branch, if any, is combined with -D
		// so the checkout shows that branch as of the revision date.
		if (revision.getTag() != null) {
			versionArgs.add("-r");
			versionArgs.add(revision.getTag());
		} else {
			if (getRepository().getBranch() != null) {
				versionArgs.add("-r");
				versionArgs.add(getRepository().getBranch());
			}
			versionArgs.add("-D");
			versionArgs.add(getRepository().getInputDateTimeFormatter().print(new DateTime(revision.getDate())));
		}
		return readFile(repositoryPath, versionArgs);
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		// edition goes straight into -r, so it may be any revision number or tag that cvs accepts.
		return readFile(repositoryPath, Arrays.asList(new String[] {"-r", edition}));
	}

}
