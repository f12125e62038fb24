/*
 * Maps workspace paths to repository paths and reads single files at a label, a date or an
 * edition. It builds ss Get commands with the owning VssRepository's helpers and runs them in a
 * throwaway temporary directory.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VssSourceViewSupport extends SourceViewSupport<VssRevision> {

	public VssSourceViewSupport(VssRepository repository) {
		super(repository);
	}

	@Override
	public VssRepository getRepository() {
		return (VssRepository) super.getRepository();
	}

	@Override
	public String getRepositoryPath(String checkoutPath) {
		// Takes the checkout path's canonical location relative to the repository destination
		// directory and appends it to the normalized project. The result is null when that
		// relative path is null or empty, for example when the path is the destination directory
		// itself.
		String relativePath;
		try {
			File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
			relativePath = FileUtils.getRelativePath(checkoutFile.getCanonicalPath(), 
					getRepository().getDestDir().getCanonicalPath()); 
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
		if (relativePath != null && relativePath.length() != 0)
			return getRepository().getNormalizedProject() + relativePath;
		else 
			return null;
	}

	/**
	 * Gets one file into a fresh temporary directory and reads it back, found by the last "/"
	 * segment of the repository path. Returns null if no such regular file appears. The directory
	 * is deleted in every case, including failures.
	 */
	private List<String> readFile(String repositoryPath, String versionSwitch) {
		Context.getLogger().info("Get file: " + repositoryPath);
		
		Commandline cmdline = getRepository().buildVssCmd().addArgValue("Get").addArgValue(repositoryPath).
				addArgLine("-I-").addArgValue(versionSwitch).addArgValue("-W");
		getRepository().addLogLevelSwitch(cmdline);
		getRepository().addAuthenticationSwitches(cmdline, 
				getRepository().getVssUser(), getRepository().getVssPassword());
		File tempDir = FileUtils.createTempDir("vssreadfile");
		try {
			cmdline.execute(tempDir, getRepository().buildVssEnv(), new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger(), 
					VssRepository.COMMAND_INPUT).checkReturnCode();
			String fileName = StringUtils.substringAfterLast(repositoryPath, "/");
			File file = new File(tempDir, fileName);
			if (file.exists() && file.isFile())
				return FileUtils.readFileAsLines(file);
			else
				return null;
		} finally {
			FileUtils.deleteDir(tempDir);
		}
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, VssRevision revision) {
		// This uses the same label-or-date switches as VssRepository.checkoutByRevision, including
		// the trailing tilde after the date.
		if (revision.getLabel() != null) {
			return readFile(repositoryPath, "-VL" + revision.getLabel());
		} else {
			return readFile(repositoryPath, "-Vd" + getRepository().getDateTimeFormat().format(revision.getDate()) + "~");
		}
	}

	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		// The edition string, such as one parsed from a history Version line, is appended directly
		// to -V.
		return readFile(repositoryPath, "-V" + edition);
	}

}
