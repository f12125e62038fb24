/*
 * Treats a plain directory as a repository, using file modification times in place of revisions.
 * The head revision is always the current time. Change detection walks the source tree and reports
 * every file or directory modified strictly between two revision times, with one changeset each.
 * Checkout ignores the requested revision and copies the whole source directory into the
 * destination under the workspace. Source viewing maps workspace paths back into the source
 * directory and reads only regular files that lie inside it.
 */
package com.welremex.quickbuild.plugin.scm.filesystem;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.setting.repository.usermapping.UserMapping;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Specify a directory as a repository, so that QuickBuild will detect 
 * changes by checking files in the directory, and checkout files by copying 
 * them into the configuration workspace.
 *
 */
@Editable(name="File System", description="This repository can be used to copy files from " +
		"arbitrary directory in the file system into the configuration workspace. QuickBuild " +
		"is able to detect changes in the directory and only copy changed files.")
@ScriptApi
public class FileSystemRepository extends Repository<FileSystemRevision> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Absolute path of the directory that is scanned and copied; checkout throws unless it names
	 * an existing absolute directory.
	 */
	private String srcPath;
	
	/**
	 * Path relative to the workspace directory; may be null, which the getter reports as an empty
	 * string.
	 */
	private String destPath;
	
	@Override
	public UserMapping getUserMapping() {
		return super.getUserMapping();
	}

	@Editable(order=100, name="Source Directory", description="Specify absolute path of the source directory" +
			" of this repository. Changes will be detected in this directory based on modification time, and modified" +
			" files under this directory will be copied to the workspace upon checkout.")
	@NotEmpty
	@ScriptApi("Get source path to copy files from.")
	@Scriptable
	public String getSrcPath() {
		return srcPath;
	}
	
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	
	@Editable(order=200, name="Destination Directory", 
			description="Specify a directory relative to the workspace. Contents under the above source directory will be " +
					"copied into this directory. When left empty, files will be copied into the workspace directory.")
	@ScriptApi("Get destination path to place copied files. Null if copy files into workspace directory.")
	@Scriptable
	public String getDestPath() {
		// Returns "" rather than null, so callers never receive null from this getter.
		if (destPath == null)
			return "";
		else 
			return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Override
	public File getDestDir() {
		if (getDestPath() == null)
			return Context.getConfiguration().getWorkspaceDir();
		return new File(Context.getConfiguration().getWorkspaceDir(), getDestPath());
	}

	@Override
	protected void checkoutByRevision(FileSystemRevision revision) {
		Context.getLogger().warn("This repository does not support to checkout against specified date, " 
				+ "checking out latest instead...");
		
		File srcDir = new File(getSrcPath());
		if (srcDir.exists() && srcDir.isDirectory()) {
			if (!srcDir.isAbsolute()) {
				throw new QuickbuildException("'" + getSrcPath() + "' should be defined as "
						+ "an absolute directory");
			}
			File destDir;
			if (getDestPath() != null)
				destDir = new File(Context.getConfiguration().getWorkspaceDir(), getDestPath());
			else 
				destDir = Context.getConfiguration().getWorkspaceDir();
			
			Context.getLogger().debug("Copying files recursively (from dir: {}, to dir: {})", 
					srcDir.getAbsolutePath(), destDir.getAbsolutePath());
			
			FileUtils.copyDir(srcDir, destDir);
		} else {
			throw new QuickbuildException("'" + getSrcPath() + "' does not exist or "  
					+ "is not a directory.");
		}
	}

	@Override
	protected FileSystemRevision getHeadRevision() {
		return new FileSystemRevision(new Date());
	}

	@Override
	@ScriptApi("Get revision of this repository.")
	public FileSystemRevision getRevision() {
		return super.getRevision();
	}

	@Override
	protected void labelOnRevision(FileSystemRevision revision, String label, String comment) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<Changeset> getChangesBetween(FileSystemRevision startRevision,
			FileSystemRevision endRevision) {
		List<Changeset> changesets = new ArrayList<Changeset>();

		File sourceDir = new File(getSrcPath());
		if (sourceDir.exists() && sourceDir.isDirectory()) {
			if (!sourceDir.isAbsolute()) {
				Context.getLogger().warn("Changes are not calculated since '" + getSrcPath() 
						+ "' is not defined as an absolute directory.");
			} else {
				getFileChangesBetween(sourceDir, startRevision.getValue(), endRevision.getValue(), 
						changesets);
			}
		} else {
			Context.getLogger().warn("Changes can not be calculated since '" + getSrcPath() 
					+ "' does not exist or is not a directory.");
		}
		return changesets;
	}

	private void getFileChangesBetween(File file, Date startDate, Date endDate, List<Changeset> changesets) {
		Date lastModified = new Date(file.lastModified());
		// Both bounds are exclusive. With a start of 1000 ms and an end of 5000 ms, a file stamped
		// 3000 gives a changeset, but one stamped exactly 5000 does not.
		if (lastModified.after(startDate) && lastModified.before(endDate)) {
			Modification modification = new Modification();
			modification.setAction(Modification.Action.MODIFY);
			modification.setPath(file.getAbsolutePath());
			// we do not track file version, so we simply use the last modification's 
			// timestamp as edition of the file.
			modification.setEdition(String.valueOf(lastModified.getTime())); 
			Changeset changeset = new Changeset();
			changeset.setDate(lastModified);
			// A random id is generated on every scan, so the same file change gets a different
			// changeset id each time it is reported.
			changeset.setId(UUID.randomUUID().toString());
			changeset.getModifications().add(modification);
			changesets.add(changeset);
		}
		// The directory's own timestamp is tested above before its children, so directories can
		// appear as modified entries too.
		if (file.isDirectory()) {
			File[] childs = file.listFiles();
			// listFiles returns null when the directory cannot be read; such a subtree is skipped
			// rather than failing the whole scan.
			if (childs != null) {
				for (int i=0; i<childs.length; i++) {
					File child = childs[i];
					getFileChangesBetween(child, startDate, endDate, changesets);
				}
			}
		}
	}

	@Override
	public SourceViewSupport<FileSystemRevision> getSourceViewSupport() {
		return new SourceViewSupport<FileSystemRevision>(this) {

			@Override
			public List<String> readSourceByRevision(String repositoryPath,
					FileSystemRevision revision) {
				// Returns null unless the path is a regular file inside the source directory that
				// was last modified at or before the revision time.
				File file = new File(repositoryPath);
				if (isUnderSrcDir(file) && file.exists() && !file.isDirectory() 
						&& file.lastModified() <= revision.getValue().getTime()) {
					return FileUtils.readFileAsLines(file);
				} else {
					return null;
				}
			}

			@Override
			public List<String> readSourceByEdition(String repositoryPath,
					String edition) {
				File file = new File(repositoryPath);
				if (isUnderSrcDir(file) && file.exists() && !file.isDirectory() 
						&& file.lastModified() == new Date(Long.parseLong(edition)).getTime()) {
					return FileUtils.readFileAsLines(file);
				} else {
					return null;
				}
			}

			@Override
			public String getRepositoryPath(String checkoutPath) {
				File checkoutFile = new File(Context.getConfiguration().getWorkspaceDir(), checkoutPath);
				
				File destDir;
				if (getDestPath() != null)
					destDir = new File(Context.getConfiguration().getWorkspaceDir(), getDestPath());
				else 
					destDir = Context.getConfiguration().getWorkspaceDir();
				
				// When the helper gives no relative path, or an empty one, null is returned.
				// Otherwise the relative part is resolved against srcPath.
				String relativePath = FileUtils.getRelativePath(checkoutFile.getAbsolutePath(), 
						destDir.getAbsolutePath());
				if (relativePath == null || relativePath.length() == 0)
					return null;
				else 
					return new File(getSrcPath(), relativePath).getAbsolutePath();
			}
			
		};
	}

	private boolean isUnderSrcDir(File file) {
		if (getSrcPath() == null)
			return false;
		// Both paths are made absolute and normalized, so ".." segments cannot lead outside the
		// base. Path.startsWith compares whole name elements, so "/src2/a" is not counted as under
		// "/src".
		Path base = new File(getSrcPath()).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	@Override
	public ProofBuildSupport<LocalChange> getProofBuildSupport() {
		return null;
	}

	@Override
	protected boolean isQuietSince(Date date) {
		// The source is quiet when no file under it changed between the given date and now.
		return getChangesBetween(new FileSystemRevision(date), new FileSystemRevision(new Date())).isEmpty();
	}

	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Pushes two zeros onto an empty version stack and leaves the document untouched.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}

}
