/*
 * Describes a Team Foundation Server repository: the settings users edit and scripts read, plus
 * the repository operations that AbstractRepository calls. Each operation gets a new TfsCli built
 * on this repository, and revisions travel as TfsRevision values holding a bare changeset number
 * that is turned into a "C<number>" versionspec before it reaches the CLI. Working folders are
 * stored as entered and resolved against the working directory only by getEvaluatedFolders.
 * Workspace uses those resolved folders to build the workspace the build expects.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.scm.helper.AbstractRepository;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import java.util.Objects;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Team Foundation Server", description="Configure a Team Foundation Server repository here. " +
		"By default, QuickBuild executes \"tf.exe\" to fetch changes from the repository, and expects this file " +
		"to be on the system path. If not, you will need to specify path to this file by configuring the Team " +
		"Foundation Server plugin through the plugin management page.")
@ScriptApi
public class TfsRepository extends AbstractRepository<TfsRevision> {

	private static final long serialVersionUID = 1L;
	
	private String serverUrl;
	
	private String username;
	
	private String password;
	
	private WorkspaceNameProvider workspaceNameProvider = new NodeAndDirBasedWorkspaceName(this);
	
	private String comment;
	
	/**
	 * Folders as configured, with local paths not yet resolved; getEvaluatedFolders returns
	 * resolved copies.
	 */
	private List<WorkingFolder> folders = new ArrayList<WorkingFolder>();
	
	/**
	 * Optional TFS versionspec; when empty, getHeadRevision asks the CLI for "T" instead.
	 */
	private String buildRevision;
	
	private String destPath;
	
	/**
	 * Key under which getCurrentRC stores the server URL.
	 */
	public static final String URL = "url";
	
	public static final String PROJECT_PATH = "projectPath";
	
	public static final String WORKSPACE_NAME = "workspace";
	
	public static final String USERNAME = "username";
	
	public static final String WORKING_DIR = "workingDir";
	
	/**
	 * Records only the server URL, under the URL key.
	 */
	public Properties getCurrentRC() {
		Properties properties = new Properties();
		properties.put(URL, getServerUrl());
		return properties;
	}
	
	protected TfsCli getCli() {
		return new TfsCli(this);
	}

	@Override
	protected void checkoutByRevision(TfsRevision revision) {
		// Creates the workspace through the CLI and then updates it to the changeset; revision
		// 1256, for example, is requested as "C1256".
		getCli().createWorkspace().update(revision.toChangesetId());
	}

	public boolean exists() {
		File rcFile = getRCFile();
		return rcFile.exists();		
	}

	@Override
	protected List<Changeset> getChangesBetween(TfsRevision startRevision, TfsRevision endRevision) {
		// Both revisions must hold plain numbers, because Long.valueOf throws
		// NumberFormatException on anything else.
		Long start = Long.valueOf(startRevision.toString());
		Long end = Long.valueOf(endRevision.toString());
		
		// A start at or past the end, for example start 1300 and end 1256, returns an empty list
		// without calling the CLI.
		if (start >= end) {
			getLogger().warn("Start revision '" + startRevision.toChangesetId() 
					+ "' is equal to or elder than end revision '" 
					+ endRevision.toChangesetId() + "'. Ignore calculating changes.");
			return Collections.emptyList();
		}
		// Queries the range "C<start>~C<end>", for example "C1256~C1300". The loop below drops any
		// changeset whose id equals the start number, so only changes after the start are
		// returned.
		List<Changeset> changes = getCli().changes(startRevision.toChangesetId() + "~" + endRevision.toChangesetId());
		for (Iterator<Changeset> it = changes.iterator(); it.hasNext();) {
			Changeset change = it.next();
			if (Objects.equals(change.getId(), startRevision.toString())) {
				it.remove();
			}
		}
		
		if (changes.isEmpty())
			getLogger().info("No changes found. All files are up to date.");
		return changes;
	}

	@Override
	protected TfsRevision getHeadRevision() {
		getLogger().info("Calculating revision for wokrspace [" + getWorkspaceName() + "] ...");
		String rev;
		// With no configured version the CLI resolves "T", the latest version. Otherwise a
		// configured spec such as "Lmylable" or "C1256" is passed unchanged.
		if (StringUtils.isEmpty(getBuildRevision())) 
			rev = getCli().revision("T");
		else 
			rev = getCli().revision(getBuildRevision());
		// An empty answer from the CLI becomes a null revision rather than a TfsRevision with no
		// value.
		if (StringUtils.isEmpty(rev)) 
			return null;
		return new TfsRevision(rev);
	}

	public ProofBuildSupport<? extends LocalChange> getProofBuildSupport() {
		return null;
	}

	public SourceViewSupport<TfsRevision> getSourceViewSupport() {
		return new TfsSourceViewSupport(this);
	}

	protected boolean isQuietSince(Date date) {
		// Both ends of the range are formatted in GMT with no zone suffix, giving the date-range
		// versionspec "D<date>~D<now>", which is passed to the CLI together with 1.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		
		StringBuffer sb = new StringBuffer();
		sb.append("D").append(dateFormat.format(date)).append("~").append("D").append(dateFormat.format(new Date()));
		List<Changeset> changes = getCli().changes(sb.toString(), 1);
		// The repository counts as quiet unless a returned changeset is dated strictly after date;
		// a changeset dated exactly at date does not count.
		for (Changeset each : changes) {
			if (each.getDate().after(date))
				return false;
		}
		return true;
	}

	@Override
	protected void labelOnRevision(TfsRevision revision, String label, String comment) {
		// Applies the label and its comment to the "C"-prefixed changeset versionspec of the
		// revision.
		getCli().label(revision.toChangesetId(), label, comment);
	}
	
	@Editable(order=1000, name="Server Url", description="Specifies url of a Team foundation server" +
			". If you are using TFS 2010, the url is team collection url, for example: " +
			"<em>http://myserver:8080/tfs/DefaultCollection</em>. " +
			"If you are using TFS 2005 or TFS 2008, you just need specify the server url like: " +
			"http://myserver:8080/tfs")
	@NotEmpty
	@ScriptApi("Get URL of the repository to pull changes from.")
	@Scriptable
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Editable(order=1100, name="User name", description="Optionally Specifies the user who has permission to access the above " +
			"url. Either <em>username@domain</em> or domain\\username is valid.")
	@ScriptApi("Get the user name used to login the remote repository.")
	@Scriptable
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Editable(order=1200, description="Specifies password of the above user.")
	@Password
	@ScriptApi("Get password to access the repository. Null if not specified.")
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(name="Workspace Name", order=1400, description="Specifies the workspace name here and QuickBuild " +
			"will create the workspace automatically to check out code for the build.")
	@NotNull
	@ScriptApi("Get workspace name provider.")
	public WorkspaceNameProvider getWorkspaceNameProvider() {
		return workspaceNameProvider;
	}

	public void setWorkspaceNameProvider(WorkspaceNameProvider workspaceNameProvider) {
		this.workspaceNameProvider = workspaceNameProvider;
	}
	
	@ScriptApi("Get the specified workspace name.")
	public String getWorkspaceName() {
		return getWorkspaceNameProvider().getWorkspaceName();
	}
	
	@Editable(name="Workspace Comment", order=1900, description="Specifies the comment of workspace")
	@Multiline
	@Scriptable
	@ScriptApi("Get the workspace comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Editable(order=1400, name="Destination Path", description="Specify the destination path" +
			" to which contents in the above url will be retrieved into. This path is " +
			"relative to the running configuration's workspace. If left empty, " +
			"the workspace directory itself will be used to put checked out contents.")
	@ScriptApi("Get destination path to put checked out files. Null if workspace directory is used.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Editable(name="Working Folders", order=2100)
	@NotEmpty
	public List<WorkingFolder> getFolders() {
		return folders;
	}

	public void setFolders(List<WorkingFolder> folders) {
		this.folders = folders;
	}
	
	/**
	 * Resolves a configured local path against getWorkingDir().
	 */
	File getLocalFolder(String path) {
		return FileUtils.resolvePath(getWorkingDir(), path);
	}
	
	/**
	 * Builds new folder objects and leaves the configured ones untouched. Active folders get an
	 * absolute local path, while cloaked folders get an empty one because they map nothing
	 * locally. Server path and status are copied unchanged.
	 */
	public List<WorkingFolder> getEvaluatedFolders() {
		List<WorkingFolder> result = new ArrayList<WorkingFolder>();
		for (WorkingFolder each : getFolders()) {
			WorkingFolder folder = new WorkingFolder();
			folder.setServerPath(each.getServerPath());
			if (!each.isCloaked()) {
				folder.setLocalPath(getLocalFolder(each.getLocalPath()).getAbsolutePath());
			} else {
				folder.setLocalPath("");
			}
			folder.setStatus(each.getStatus());
			result.add(folder);
		}

		return result;
	}
	
	@Editable(order=2200, name="Version to Build", description="Optionally Specifies the version to build against. " +
			"If not specified, the latest version will be used. When you specified version here, please follow the " +
			"versionspec defined by Team Foundation Server, for example, versions below are accepted:<br/>" +
			" Lmylable, or C1256, or T <br/>" +
			"see <a href=\"http://msdn.microsoft.com/en-us/library/56f7w6be(v=VS.90).aspx\">here</a> for details.")
	@ScriptApi("Get specified version to build against. Null if build against latest version.")
	@Scriptable
	public String getBuildRevision() {
		return buildRevision;
	}

	public void setBuildRevision(String buildRevision) {
		this.buildRevision = buildRevision;
	}
	
}
