/*
 * Build step that uploads files from the build workspace into document folders of a remote
 * project, creating folders and documents as needed. The run method resolves a base directory
 * under the workspace and opens one client for the whole run. It then lists the files that match
 * the pattern and, for each one, builds a target folder path from the root folder plus,
 * optionally, the file's directory relative to the base. Each file becomes a new document, or a
 * new version of an existing document with the same title unless overwriting is off. The other
 * members are editable properties that run reads; the client is closed in a finally block.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFDocument;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFDocumentFolder;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFFile;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFProject;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.plugin.tracker.teamforge.utils.CTFUtils;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Upload Files to TeamForge", category="Issue Tracker", 
		description="The step is to upload files to TeamForge documents folder.")
@ScriptApi("This step can be used to upload files to TeamForge documents folder.")
public class UploadFilesStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String srcDir;
	
	private String filePattern;
	
	private String rootFolder;
	
	/**
	 * Defaults to true, so an existing document with the same title gets a new version instead of
	 * being skipped.
	 */
	private boolean overwrite = true;
	
	/**
	 * Defaults to true, which mirrors source subdirectories as nested remote folders.
	 */
	private boolean preserveStructure = true;
	
	/**
	 * Must be one of the keys offered by getAvailableDocStatuses; it is applied only when a
	 * document is first created.
	 */
	private String docStatus = "draft"; 
	
	/**
	 * Defaults to false; like the status, it only affects newly created documents.
	 */
	private boolean createLocked;
	
	private String docDescription;
	
	private String versionComment;
	
	@Override
	public void run() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		// Fails fast with a NullPointerException before any client is opened when no plugin
		// setting exists.
		Preconditions.checkNotNull(setting, "TeamForge setting should be defined.");
		
		File workspaceDir = Context.getBuild().getConfiguration().getWorkspaceDir();

		File baseDir; 
		// A null or empty source directory means the workspace itself is the base; otherwise the
		// value is resolved relative to the workspace.
		if (!Strings.isNullOrEmpty(getSrcDir())) { 
			baseDir = new File(workspaceDir, getSrcDir());
		} else {
			baseDir = workspaceDir;
		}
		
		// The client is created outside the try, so every call made after it succeeds is covered
		// by the finally block that closes it.
		CollabNetApp app = CollabNetApp.newInstance();
		try {
			CTFProject project = app.getProjectById(setting.getProjectId());
		
			Collection<File> files = FileUtils.listFiles(baseDir, getFilePattern());
		
			String rootPath = getRootFolder();
			// An empty root folder falls back to the project's own root folder path.
			if (Strings.isNullOrEmpty(rootPath))
				rootPath = project.getRootFolder().getPath();
		
			// Trailing slashes are stripped so the join below adds exactly one separator; for
			// example "Build Results/V1/" becomes "Build Results/V1".
			rootPath = StringUtils.stripEnd(rootPath, "/");
		
			for (File each: files) {
				// Only regular files are uploaded; any directory entry in the listing is skipped.
				if (each.isFile()) {
					File dir = each.getParentFile();
					// Without structure preservation the relative path is empty, so every file
					// lands directly in the root folder.
					String relativePath = isPreserveStructure() ? FileUtils.getRelativePath(dir.getAbsolutePath(), baseDir.getAbsolutePath()) : "";
					// Backslashes from Windows paths are turned into forward slashes, so they
					// become folder separators. Trace: root "Build Results/V1" and relative
					// "\docs" become "/docs", then the leading slash is stripped, giving "Build
					// Results/V1/docs".
					relativePath = StringUtils.replace(relativePath, "\\", "/");
					// The folder is looked up or created once per file, so files in the same
					// directory repeat the same call.
					CTFDocumentFolder folder = project.getOrCreateDocumentFolder(rootPath + "/" + StringUtils.stripStart(relativePath, "/"));
					// The title is only the file name. If structure is not preserved, same-named
					// files from different directories share one title in one folder, and later
					// ones update or skip the earlier document.
					String title = FilenameUtils.getName(each.getAbsolutePath());
					CTFDocument doc = folder.getDocuments().byTitle(title);
					// The skip happens before the upload, so nothing is sent for documents that
					// are left as they are.
					if (doc != null && !isOverwrite())
						continue;
					// The file content is uploaded first; the returned handle is then attached to
					// either a new document or a new version.
					CTFFile file = app.upload(each);
					if (doc == null) {
						// New documents use the file name as both title and file name, with a MIME
						// type derived from that name, plus the description, comment, status and
						// lock settings.
						folder.createDocument(title, getDocDescription(), getVersionComment(), getDocStatus(), 
								isCreateLocked(), title, CTFUtils.getMimeType(title), file, null, null);
					} else {
						// Only the uploaded file and the version comment are passed for an
						// existing document.
						doc.update(file, getVersionComment());
					}
				}
			}
		} finally {
			CollabNetApp.closeQuietly(app);
		}
	}
	
	/**
	 * The path is joined with "/" to subfolders in run, and any trailing slash is removed there.
	 */
	@Editable(name="Publish to Folder", order=1000, description="Specify the TeamForge document folder path. For example, "
			+ "Build Results/V1.0.2. Leave empty if you want to use the root folder. QuickBuild will create the folder if "
			+ "it is not existed in TeamForge.")
	@Scriptable
	@ScriptApi("Get the root folder")
	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	@Editable(name="Source directory", order=1100, description="Specify the directory which you want to publish the files. "
			+ "The directory specified here is relative to workspace directory. Leave empty if you want to use workspace directory.")
	@Scriptable
	@ScriptApi("Get the source directory")
	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	@Editable(name="File pattern", order=1200, description="Specify a file pattern so that files that match the pattern are uploaded. "
			+ "For example, \"doc/**\". Refer to <a href=\"$docroot/File+Pattern+Reference\">File Pattern Reference</a> for details of "
			+ "valid file patterns.")
	@NotEmpty
	@ScriptApi("Get file pattern.")
	@Scriptable
	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}
	
	/**
	 * When false, subdirectories are ignored and all matched files go to the single root folder.
	 */
	@Editable(name="Preserve Directory Structure", order=1230, description="Whether create sub-folders or not. When set to true, "
			+ "QuickBuild will create the sub-folders according to the source directory, otherwise, all files will be "
			+ "uploaded to the folder specified above.")
	@Scriptable
	@ScriptApi("Get preserve structure or not.")
	public boolean isPreserveStructure() {
		return preserveStructure;
	}

	public void setPreserveStructure(boolean preserveStructure) {
		this.preserveStructure = preserveStructure;
	}

	@Editable(name="Overwrite existed", order=1250, description="Specify whether overwrite existed documents or not.")
	@ScriptApi
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * The selectable values come from the static getAvailableDocStatuses method named in the
	 * provider annotation.
	 */
	@Editable(name="Document Status", order=1300, description="Specify the document status when upload to TeamForge")
	@NotEmpty
	@ExpressionProvider("getAvailableDocStatuses")
	@Scriptable
	@ScriptApi("Get created document status")
	public String getDocStatus() {
		return docStatus;
	}

	public void setDocStatus(String docStatus) {
		this.docStatus = docStatus;
	}

	@Editable(name="Lock Document", order=1400, description="Specify whether lock document or not.")
	public boolean isCreateLocked() {
		return createLocked;
	}

	public void setCreateLocked(boolean createLocked) {
		this.createLocked = createLocked;
	}

	@Editable(name="Document Description", order=1500)
	@NotEmpty
	@Multiline
	@Scriptable
	@ScriptApi
	public String getDocDescription() {
		return docDescription;
	}

	public void setDocDescription(String docDescription) {
		this.docDescription = docDescription;
	}

	@Editable(name="Version Comment", order=1600)
	@Multiline
	@Scriptable
	@ScriptApi
	public String getVersionComment() {
		return versionComment;
	}

	public void setVersionComment(String versionComment) {
		this.versionComment = versionComment;
	}
	
	/**
	 * A linked map keeps "draft" before "final" in the offered choices; each key is also its
	 * display value.
	 */
	public static Map<String, String> getAvailableDocStatuses() {
		Map<String, String> map = Maps.newLinkedHashMap();
		map.put("draft", "draft");
		map.put("final", "final");
		
		return map;
	}

}
