/*
 * Defines a build step that publishes files matching patterns under a source directory into the
 * build's artifacts directory, optionally under a subdirectory of it. With server artifact
 * storage, the matched files go straight through the storage's batch upload. With other storage,
 * local placeholders recording each file's size are published to the build, while the real
 * contents go to the storage either file by file or in one batch. The three migrate methods adjust
 * the saved XML form of this step and its version stack.
 */
package com.welremex.quickbuild.plugin.artifact;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.ArtifactFile;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ServerArtifactStorage;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Publish", order=30, name="Artifacts", description="Publish specified files to server as build artifacts. "
		+ "This step can run either from server side or from agent side.")
@ScriptApi("This step publish specified files as build artifacts.")
public class ArtifactPublishStep extends Step {

	private static final long serialVersionUID = 1L;

	private String srcPath;
	
	/**
	 * Defaults to all files recursively, and editing requires the value to be non-empty.
	 */
	private String filePatterns = "**";
	
	private String destPath;
	
	@Editable(order=1000, name="Source Directory", description="Specify the directory from which "
			+ "the files will be published. A non-absolute path is considered to be relative to "
			+ "current workspace directory . If left empty, the workspace directory itself will be used.")
	@ScriptApi("Get source path under which files will be published as artifacts. Null will "
			+ "be returned if publish files under the workspace.")
	@Scriptable
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}
	
	@Editable(order=1100, name="Files To Publish", description="Specify patterns of files "
			+ "that need to be published. Patterns will be matched under the <b>source directory</b> "
			+ "specified above. Matched files will be copied to the <b>destination path</b> "
			+ "specified below. The directory structure will be preserved during the copy." 
			+ "<br><strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">" 
			+ "the file patterns reference</a> for details of the file patterns.")
	@Expressions({"all files (recursively)", "**", "all files (non-recursively)", "*"})
	@NotEmpty
	@ScriptApi("Get patterns of files to be published as artifacts.")
	@Scriptable
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String fileNamePatterns) {
		this.filePatterns = fileNamePatterns;
	}
	
	@Editable(order=1300, name="Destination Directory", description="Specify a destination "
			+ "directory for this publishing. Specified path is considered to be relative to "
			+ "current build's artifacts directory. If left empty, the artifacts directory itself "
			+ "will be used.")
	@ScriptApi("Get destination path of published build artifacts. Null will "
			+ "be returned if publish to the <em>artifacts</em> directory itself.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	
	@Override
	public void run() {
		Build build = Context.getBuild();
		// A relative source path resolves against the configuration's workspace directory, and a
		// missing directory fails the step before anything is uploaded.
		File srcDir = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getSrcPath());
		if (!srcDir.exists()) {
			throw new QuickbuildException("Can not find source directory for artifact publishing: " 
					+ srcDir.getAbsolutePath());
		}
		
		String destPath;
		// Every destination sits under artifacts: a destPath of bin becomes artifacts/bin, and
		// null gives artifacts itself.
		if (getDestPath() != null)
			destPath = "artifacts/" + getDestPath(); 
		else
			destPath = "artifacts";
		
		ArtifactStorage artifactStorage = Context.getConfiguration().findArtifactStorage();
		if (artifactStorage instanceof ServerArtifactStorage) {
			artifactStorage.getBatchSupport().upload(srcDir, getFilePatterns(), build, destPath);
		} else {
			// For non-server storage, a temporary tree mirrors the matched files' relative paths
			// but holds only ArtifactFile entries written with each file's length. The build's
			// published view therefore lists names and sizes, while the contents live in the
			// storage.
			File tempDir = FileUtils.createTempDir("artifactpublish");
			try {
				for (File file: FileUtils.listFiles(srcDir, getFilePatterns())) {
					// Directories matched by the patterns are skipped, so only regular files are
					// mirrored.
					if (file.isFile()) {
						String relativePath = FileUtils.getRelativePath(file.getAbsolutePath(), srcDir.getAbsolutePath());
						// Every matched file must yield a relative path under srcDir, otherwise a
						// NullPointerException ends the step.
						Preconditions.checkNotNull(relativePath);
						
						File artifactFile = new File(tempDir, relativePath);
						FileUtils.createDir(artifactFile.getParentFile());							
						ArtifactFile.writeTo(artifactFile, file.length());
						// Storage without batch support receives each file on its own at destPath
						// plus its relative path, for example artifacts/bin/lib/a.jar.
						if (artifactStorage.getBatchSupport() == null)
							artifactStorage.upload(file, build, destPath + "/" + relativePath);
					}
				}
				// The placeholder tree is published first. A storage with batch support then
				// uploads the real files in one call, using the same patterns and destination.
				build.publish(tempDir.getAbsolutePath(), "**", destPath);
				if (artifactStorage.getBatchSupport() != null)
					artifactStorage.getBatchSupport().upload(srcDir, getFilePatterns(), build, destPath);
			} finally {
				// The temporary tree is deleted even when publishing or uploading fails.
				FileUtils.deleteDir(tempDir);
			}
		}
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Pops one entry from a non-empty version stack, and on an empty stack pushes two zeros
		// instead.
		if (!versions.empty())
			versions.pop();
		else {
			versions.push(0);
			versions.push(0);
		}
	}

	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Adds publishAsLinks with the value false only when the element is absent, leaving an
		// existing value as it is.
		if (dom.getRootElement().element("publishAsLinks") == null)
			dom.getRootElement().addElement("publishAsLinks").setText("false");
	}
	
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Relies on publishAsLinks being present, as migrate2 ensures, since detach on a missing
		// element would throw.
		dom.getRootElement().element("publishAsLinks").detach();
	}
	
}
