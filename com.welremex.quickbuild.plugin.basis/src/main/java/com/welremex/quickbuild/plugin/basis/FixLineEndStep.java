/*
 * Rewrites line endings of text files by configuring and executing Ant's FixCRLF task. run first
 * resolves the source directory from the optional source path and the workspace. It then turns the
 * file patterns into Ant include and exclude lists and finally executes the task. Both properties
 * are read through their getters at run time.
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

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.taskdefs.FixCRLF;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Fix Line End", category="Misc", 
		description="Fix line end characters of specified text files to conform to current platform")
@ScriptApi("Fix line end characters of specified text files to conform to current platform.")
public class FixLineEndStep extends Step {
	
	private static final long serialVersionUID = 1L;

	private String sourcePath;
	
	private String filePatterns;

	@Editable(order=1000, name="Source Directory", description=""
			+ "Specify the directory containing the files to be fixed. An non-absolute path will be "
			+ "considered to be relative to current workspace directory. If left empty, the workspace "
			+ "directory itself will be used.")
	@ScriptApi("Get source path under which to fix files. "
			+ "Null will be returned if fix files under workspace directory.")
	@Scriptable
	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	@Editable(order=1100, name="Files To Fix", description=""
			+ "Specify patterns of files that need to be fixed. "
			+ "Patterns will be matched under the <code>source directory</code> "
			+ "specified above.<b>NOTE:</b> refer to "
			+ "<a href=\"$docroot/File+Pattern+Reference\">the file patterns reference</a> "
			+ "for details of the file patterns.")
	@Expressions({
		"all files (recursively)", "**",
		"all files (non-recursively)", "*"
	})
	@NotEmpty
	@ScriptApi("Get patterns of files to fix.")
	@Scriptable
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	public void run() {
		FixCRLF fixCRLF = new FixCRLF();
		// FixCRLF needs an owning Ant project before execute; this one is created from the build's
		// logger.
		fixCRLF.setProject(MiscUtils.createAntProject(Context.getLogger()));
		// There are three cases. No source path uses the workspace, and an absolute path is used
		// as given. A relative path is resolved under the workspace, e.g. "src/main" with
		// workspace /work/ws becomes /work/ws/src/main.
		if (getSourcePath() == null) {
			fixCRLF.setSrcdir(Context.getConfiguration().getWorkspaceDir());
		} else if (new File(getSourcePath()).isAbsolute()) {
			fixCRLF.setSrcdir(new File(getSourcePath()));
		} else {
			fixCRLF.setSrcdir(new File(
					Context.getConfiguration().getWorkspaceDir(), 
					getSourcePath()));
		}
		
		// The pair's first array holds include patterns and the second exclude patterns. Each
		// array is joined with commas, the separator Ant accepts for a pattern list.
		Pair<String[], String[]> includesExcludes = 
				FileUtils.getIncludesExcludes(getFilePatterns());
		
		// An empty array leaves that Ant setting unset, so the task keeps its own default for that
		// side.
		if (includesExcludes.getFirst().length != 0) {
			fixCRLF.setIncludes(StringUtils.join(includesExcludes.getFirst(), ","));
		}
		if (includesExcludes.getSecond().length != 0) {
			fixCRLF.setExcludes(StringUtils.join(includesExcludes.getSecond(), ","));
		}
		// Runs synchronously; any exception thrown by the Ant task propagates out of run.
		fixCRLF.execute();
	}

	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Pushes two zeros only when the stack is empty; a non-empty stack and the document are
		// left as they are.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}
}
