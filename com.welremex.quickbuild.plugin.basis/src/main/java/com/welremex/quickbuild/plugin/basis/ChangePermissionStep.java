/*
 * Defines a build step that changes file permissions by running Ant's Chmod task over a fileset
 * built from the configured directory and file patterns. The getters, annotated for the editor and
 * for scripts, supply the directory, patterns, permission string and batch size, which run reads
 * once and passes to the task. Two private migrate methods adapt stored versioned documents, the
 * second adding a maxParallel element set to 1000.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.MiscUtils;
import com.welremex.quickbuild.util.Pair;

import java.io.File;
import java.util.Stack;

import org.apache.tools.ant.taskdefs.Chmod;
import org.apache.tools.ant.types.FileSet;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Change File Permission", category="Misc", 
		description="Change permissions of specified files on UNIX-like platforms.")
@ScriptApi("Change permission of specified files.")
public class ChangePermissionStep extends Step {
	
	private static final long serialVersionUID = 1L;

	private String sourcePath;
	
	private String filePatterns;
	
	private String permissions;
	
	/**
	 * Default batch size; migrate2 writes the same 1000 into migrated documents, so old and new
	 * steps start alike.
	 */
	private int maxParallel = 1000;
	
	@Editable(order=1000, name="Source Directory", description="Specify the directory containing the files to change permissions. "
			+ "An non-absolute path will be considered to be relative to current workspace directory. "
			+ "If left empty, the workspace directory itself will be used.")
	@ScriptApi("Get source path under which to change file permissions. Null if under workspace directory.")
	@Scriptable
	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	@Editable(order=1100, name="Files To Change", description="Specify patterns of files whose permissions need to be changed. "
			+ "Patterns will be matched under the <i>source directory</i> specified above."
			+ "<b>NOTE:</b> refer to <a href=\"$docroot/File+Pattern+Reference\">the file patterns reference</a> for details "
			+ "of the file patterns.")
	@Expressions({"all files (recursively)", "**", 
		"all files (non-recursively)", "*"})
	@NotEmpty
	@ScriptApi("Get patterns of files to change permissions.")
	@Scriptable
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	@Editable(order=1200, description="Specify permission string to set. For example, <em>700</em>, <em>ugo+rx</em>, etc.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get new permissions of files.")
	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	@Editable(order=1250, description="QuickBuild internally calls OS chmod command to do the job, and this "
			+ "setting specifies maximum number of files to be passed to that command. When there are a lot "
			+ "of files to be processed, a large value for this setting can dramatically increase the speed. "
			+ "However your system might has a limit on total length of the command to be executed, and in "
			+ "this case you will need to decrease this setting. Specifically, zero value means unlimited.")
	public int getMaxParallel() {
		return maxParallel;
	}

	public void setMaxParallel(int maxParallel) {
		this.maxParallel = maxParallel;
	}

	@Override
	public void run() {
		Chmod chmod = new Chmod();
		FileSet fileset = new FileSet();
		
		chmod.setProject(MiscUtils.createAntProject(Context.getLogger()));
		// The base directory is picked in three cases: null uses the workspace, an absolute path
		// is taken as is, and anything else is resolved under the workspace, so with workspace /ws
		// a source path of build/bin becomes /ws/build/bin.
		if (getSourcePath() == null) {
			fileset.setDir(Context.getConfiguration().getWorkspaceDir());
		} else if (new File(getSourcePath()).isAbsolute()) {
			fileset.setDir(new File(getSourcePath()));
		} else {
			fileset.setDir(new File(Context.getConfiguration().getWorkspaceDir(), getSourcePath()));
		}
		
		// The fileset shares the task's project, which Ant uses when the fileset is scanned.
		fileset.setProject(chmod.getProject());
		
		// FileUtils splits the single pattern string into include and exclude arrays.
		Pair<String[], String[]> includesExcludes = FileUtils.getIncludesExcludes(getFilePatterns());
		
		fileset.appendIncludes(includesExcludes.getFirst());
		fileset.appendExcludes(includesExcludes.getSecond());
		
		chmod.setMaxParallel(getMaxParallel());
		chmod.addFileset(fileset);
		chmod.setPerm(getPermissions());
		
		// Scanning the fileset and invoking chmod in batches of at most maxParallel files both
		// happen here.
		chmod.execute();
	}
	
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// On an empty version stack two zeros are pushed; otherwise nothing changes, and the
		// document itself is never touched.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}
	
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("maxParallel").setText("1000");
	}
}
