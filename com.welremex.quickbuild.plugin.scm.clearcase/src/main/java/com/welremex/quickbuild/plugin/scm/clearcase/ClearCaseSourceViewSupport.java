/*
 * Reads a file's content at a given point for source viewing, working in the repository's view
 * root with the repository's command environment. readSourceByRevision uses cleartool ls to find
 * the file's branch, then scans lshistory for a checkin on that branch no later than the revision
 * time. It passes that version to readSourceByEdition, which fetches it with cleartool get into a
 * temporary directory and returns its lines. getRepositoryPath maps a workspace-relative path into
 * the view.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ClearCaseSourceViewSupport extends SourceViewSupport<ClearCaseRevision> {

	public ClearCaseSourceViewSupport(ClearCaseRepository repository) {
		super(repository);
	}

	@Override
	public ClearCaseRepository getRepository() {
		return (ClearCaseRepository) super.getRepository();
	}
	
	/**
	 * Both paths are made canonical before relativizing, so . and .. segments do not break the
	 * prefix match. An empty or null result, such as a path equal to the view root, returns null,
	 * and an IOException is rethrown unchecked.
	 */
	public String getRepositoryPath(String checkoutPath) {
		String relativePath; 
		try {
			File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
			relativePath = FileUtils.getRelativePath(checkoutFile.getCanonicalPath(), 
					getRepository().getView().getRootDir().getCanonicalPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		if (relativePath != null && relativePath.length() != 0)
			return relativePath;
		else
			return null;
	}

	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		File tempDir = FileUtils.createTempDir("ccreadsource");
		try {
			File destFile = new File(tempDir, "file");
			Commandline cmdline = getRepository().buildCleartoolCmd("get").addArgValue("-to").
					addArgValue(destFile.getAbsolutePath()).addArgValue(repositoryPath.substring(1) + "@@" + edition);
			cmdline.execute(getRepository().getView().getRootDir(), getRepository().buildCommandEnv(), 
					new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			
			return FileUtils.readFileAsLines(destFile);
		} finally {
			FileUtils.deleteDir(tempDir);
		}
	}

	@Override
	public List<String> readSourceByRevision(String repositoryPath, final ClearCaseRevision revision) {
		Commandline cmdline = getRepository().buildCleartoolCmd("ls").addArgValue("-s").addArgValue(repositoryPath.substring(1));
		
		final String[] branch = new String[]{null};
		cmdline.execute(getRepository().getView().getRootDir(), 
				getRepository().buildCommandEnv(), new LineConsumer() {
					
			@Override
			public void consume(String line) {
            	Context.getLogger().debug(line);
				// The branch is the segment just before the version number; for example,
				// vob1/a.c@@/main/dev/3 gives dev. If several lines are printed, the last one
				// wins.
				line = StringUtils.replace(line, "\\", "/");
				line = StringUtils.substringBeforeLast(line, "/");
				branch[0] = StringUtils.substringAfterLast(line, "/");
			}
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		Validate.notNull(branch[0]);
		// -nco skips checkout events. The format separates operation, kind, date and version with
		// " ,", so checkin lines can be matched by their leading "checkin ,version ,".
		cmdline = getRepository().buildCleartoolCmd("lshistory").addArgLine("-nco -branch").
				addArgValue(branch[0]).addArgValue("-fmt").addArgValue("%o ,%m ,%Nd ,%Vn \n").
				addArgValue(repositoryPath.substring(1));
				
		final String[] edition = new String[]{null};
		cmdline.execute(getRepository().getView().getRootDir(), getRepository().buildCommandEnv(),
				new LineConsumer() {				
	            @Override
	            public void consume(String line) {
	            	Context.getLogger().debug(line);
	            	// Only the first line that qualifies is kept. For example, with a revision
	            	// time of noon, a 13:00 checkin listed before an 11:00 checkin is skipped, and
	            	// the 11:00 checkin sets the edition.
	            	if (edition[0] == null && line.startsWith("checkin ,version ,")) {
	            		String[] fields = StringUtils.split(line.substring("checkin ,version ,".length()), ",");
	            		Validate.isTrue(fields.length == 2 && fields[0].trim().length() != 0 && fields[1].trim().length() != 0);
	            		Date date = ClearCaseRepository.LOG_DATETIME_FORMATTER.parseDateTime(fields[0].trim()).toDate();
	            		if (!date.after(revision.getValue()))
	            			edition[0] = fields[1].trim().replace("\\", "/");
	            	}
	            }
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		// When no checkin exists at or before the revision time, there is no content to show, and
		// null is returned.
		if (edition[0] != null)
			return readSourceByEdition(repositoryPath, edition[0]);
		else 
			return null;
	}

}
