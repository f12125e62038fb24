/*
 * Produces parameter values from files and directories that match patterns under a source
 * directory. The source path is resolved against the current configuration's workspace directory,
 * and matches are listed. Entries of the enabled kinds are kept, and each one is returned as
 * either an absolute path or a path relative to the source directory. By default only files are
 * kept and paths are absolute.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Files and directories matching specified patterns", order=50)
public class MatchedFiles implements ParamValues {

	private static final long serialVersionUID = 1L;

	/**
	 * Source directory, resolved in get against the workspace directory.
	 */
	private String srcPath;
	
	private String patterns;

	/**
	 * By default matched directories are dropped.
	 */
	private boolean includeDir = false;
	
	/**
	 * By default matched files are kept.
	 */
	private boolean includeFile = true;
	
	/**
	 * When false, each value is the entry's absolute path.
	 */
	private boolean useRelativePath = false;
	
	@Editable(order=1000, name="Source Directory", description="Specify the directory under which to match files. "
			+ "A non-absolute path is considered to be relative to current workspace directory . If left empty, the workspace "
			+ "directory itself will be used.")
	@Scriptable
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Editable(order=1100, name="Files To Match", description="Specify patterns of files to be matched. "
			+ "Patterns will be matched under the <b>source directory</b> specified above.<br>"
			+ "<strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">"
			+ "the file patterns reference</a> for details of the file patterns.")
	@Expressions({"all files (recursively)", "**", "all files (non-recursively)", "*"})
	@NotEmpty
	@Scriptable
	public String getPatterns() {
		return patterns;
	}

	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	@Editable(name="Include Directories?", order=1200, description="Whether or not to include matched directories.")
	public boolean isIncludeDir() {
		return includeDir;
	}

	public void setIncludeDir(boolean includeDir) {
		this.includeDir = includeDir;
	}
	
	@Editable(name="Include Files?", order=1200, description="Whether or not to include matched files.")
	public boolean isIncludeFile() {
		return includeFile;
	}

	public void setIncludeFile(boolean includeFile) {
		this.includeFile = includeFile;
	}

	@Editable(order=1300, description="Whether or not to use relative path of matched files and directories.")
	public boolean isUseRelativePath() {
		return useRelativePath;
	}

	public void setUseRelativePath(boolean useRelativePath) {
		this.useRelativePath = useRelativePath;
	}

	@Override
	public List<String> get(Step step) {
		List<String> values = new ArrayList<>();

		// srcDir is also the base that relative paths are computed from below.
		File srcDir = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getSrcPath());
		
		for (File each: FileUtils.listFiles(srcDir, getPatterns())) {
			// An entry is kept if it is a directory and includeDir is set, or a file and
			// includeFile is set. && binds tighter than ||, so the ungrouped right side still
			// pairs isFile with isIncludeFile. With both flags false, the list is empty.
			if ((each.isDirectory() && isIncludeDir()) || each.isFile() && isIncludeFile()) {
				if (isUseRelativePath()) {
					// Path of the entry relative to the resolved source directory.
					String relative = FileUtils.getRelativePath(each.getAbsolutePath(), srcDir.getAbsolutePath());
					// A leading slash, if present, is removed so the value stays relative.
					relative = StringUtils.stripStart(relative, "/");
					// Forward slashes become the platform separator; e.g. /sub/a.txt ends as
					// sub\a.txt where the separator is a backslash, and as sub/a.txt elsewhere.
					relative = StringUtils.replace(relative, "/", File.separator);
					values.add(relative);
				} else {
					values.add(each.getAbsolutePath());
				}
			}
		}

		return values;
	}
	
}
