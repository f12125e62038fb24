/*
 * Creates or reuses a release in a TeamForge package, uploads workspace files to it, then points
 * matching artifacts at it. The base release step drives the calls: onBeforeRelease opens a client
 * and loads the project, releaseVersion builds the release and stores its id, updateIssue sets
 * that id on each artifact whose status is wanted, and onAfterRelease closes the client. The app,
 * project and releaseId fields carry state between these calls and are transient, so they live
 * only for one run. getProviders turns the configured wrappers into the issue providers that yield
 * the artifact keys.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step;

import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractReleaseVersionStep;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFPlugin;
import com.welremex.quickbuild.plugin.tracker.teamforge.TeamForgeTracker;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFFile;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFList;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFPackage;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFProject;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFRelease;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFReleaseFile;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider.ArtifactProviderWrapper;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider.CommitMessageProvider;
import com.welremex.quickbuild.plugin.tracker.teamforge.utils.CTFUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Create TeamForge Release", category="Issue Tracker", 
		description="This step can be used to:" 
				+ "<ol>"
				+ "  <li>create a release to the specified package</li>"
				+ "  <li>publish files to the release</li>"
				+ "  <li>update 'Fixed in Release' field of the specified artifacts</li>"
				+ "</ol>"
				+ "<strong>NOTE:</strong>"
				+ "<ul class=\"square\">"
				+ "   <li>Only Fixed/Closed artifacts will be updated</li>"
				+ "\t<li>The user defined in TeamForge Setting must have permission to administer project and edit project artifacts.</li>"
				+ "</ul>" 
		)
@ScriptApi("The step can be used to create a release to TeamForge.")
public class CreateReleaseStep extends AbstractReleaseVersionStep {

	private static final long serialVersionUID = 1L;

	private String toPackage;

	private String releaseName;

	private String releaseDescription;

	private String releaseStatus;

	private String releaseMaturity;

	/**
	 * Comma-separated statuses; updateIssue only changes artifacts whose status is one of them,
	 * and empty means every status.
	 */
	private String statusWanted;
	
	private String filePattern;
	
	/**
	 * When true, a release file with the same name is deleted before the new upload; when false,
	 * that file is skipped.
	 */
	private boolean overwrite = true;
	
	private List<ArtifactProviderWrapper> wrappers = Lists.newArrayList();

	/**
	 * Set in onBeforeRelease and closed in onAfterRelease; releaseVersion and updateIssue use it
	 * in between.
	 */
	private transient CollabNetApp app;

	private transient CTFProject project;
	
	/**
	 * Filled by releaseVersion and read by updateIssue, so updating artifacts only makes sense
	 * after the release exists.
	 */
	private transient String releaseId;
	
	public CreateReleaseStep() {
		this.releaseName = "${build.version}";
		this.releaseStatus = "Active";
		// By default only artifacts in status Fixed or Closed get the release id.
		this.statusWanted = "Fixed,Closed";
		// New steps start with one wrapper holding a CommitMessageProvider, so artifact keys come
		// from commit messages unless reconfigured.
		ArtifactProviderWrapper wrapper = new ArtifactProviderWrapper();
		wrapper.setProvider(new CommitMessageProvider());
		wrappers.add(wrapper);
	}

	@Override
	protected void onBeforeRelease() {
		// The client is created before the setting is checked, so it is already assigned when
		// onAfterRelease closes it after a failed check.
		this.app = CollabNetApp.newInstance();
		TeamForgeSetting setting = TeamForgeSetting.get();
		// Guava's checkNotNull throws NullPointerException; a missing setting or unknown project
		// id stops the release before any release work.
		Preconditions.checkNotNull(setting);
		project = app.getProjectById(setting.getProjectId());
		Preconditions.checkNotNull(project, "Cannot find project " + setting.getProjectId() + ".");
	}

	@Override
	protected void onAfterRelease() {
		CollabNetApp.closeQuietly(app);
	}

	@Override
	protected IssueTracker getIssueTracker() {
		return new TeamForgeTracker();
	}

	@Override
	protected void releaseVersion() {
		String pkg = getToPackage();
		CTFList<CTFPackage> packages = project.getPackages();
		// The package value is tried as an id first and then as a title, so the field accepts
		// either; a title equal to some other package's id would match that id.
		CTFPackage thePackage = packages.byId(pkg);
		if (thePackage == null) {
			thePackage = packages.byTitle(pkg);
		}
		Preconditions.checkNotNull(thePackage, "Package " + pkg + " does not exist in project " + project.getId());
		CTFRelease release = thePackage.getReleaseByTitle(getReleaseName());
		if (release != null) {
			Context.getLogger().warn("The release " + release + " is already exist.");
		} else {
			// The status is lowercased before sending, e.g. "Active" goes to the server as
			// "active"; maturity "None" arrives as an empty string.
			release = thePackage.createRelease(getReleaseName(), getReleaseDescription(), 
					getReleaseStatus().toLowerCase(), getReleaseMaturity());
		}
		// Taken from the reused or the new release alike, so artifacts are linked either way.
		releaseId = release.getId();
		
		Context.getLogger().info("Release - " + release.getTitle() + " is created.");
		
		// File patterns are resolved under the absolute workspace directory of the current build's
		// configuration.
		File workspaceDir = Context.getBuild().getConfiguration().getWorkspaceDir().getAbsoluteFile();
		Collection<File> files = FileUtils.listFiles(workspaceDir, getFilePattern());
		for (File each : files) {
			// Only regular files are published; matched directories are skipped.
			if (!each.isFile()) {
				continue;
			}
			// Release files are matched by base name only, so the directory part of the workspace
			// path is dropped.
			String name = FilenameUtils.getName(each.getAbsolutePath());
			CTFReleaseFile existedFile = release.getFileByTitle(name);  
			if (existedFile != null) {
				if (isOverwrite()) {
					existedFile.delete();
				} else { 
					Context.getLogger().info("File " + existedFile + " already exists, ignore uploading to server.");
					continue;
				}
			}
			if (Context.getLogger().isDebugEnabled()) {
				Context.getLogger().debug("Publishing file " + each + " ...");
			}
			// The file is uploaded first, then attached to the release under its base name with a
			// MIME type derived from its path.
			CTFFile file = app.upload(each);
			release.addFile(name, CTFUtils.getMimeType(each.getAbsolutePath()), file);
		}
	}

	@Override
	protected void updateIssue(String key) {
		// Keys not found in the project are skipped silently.
		ArtifactSoapDO asd = project.getArtifact(key);
		if (asd == null) {
			return;
		}
		// The status list is re-parsed per artifact: "Fixed, Closed ," yields {Fixed, Closed},
		// since blanks are trimmed and empty parts dropped; matching against the artifact status
		// is exact and case-sensitive.
		Set<String> wanted = Sets.newHashSet();
		if (!Strings.isNullOrEmpty(getStatusWanted())) {
			wanted = Sets.newHashSet(Splitter.on(",").trimResults().omitEmptyStrings().split(getStatusWanted()));
		}
		if (wanted.isEmpty() || wanted.contains(asd.getStatus())) {
			// Extra attributes are applied first and the resolved release id is set afterwards, so
			// the id from releaseVersion is the value sent to the server.
			Map<String, String> attributes = StringHelper.getOptionsFromDefinition(getExtraAttributes());
			asd = CTFUtils.updateArtifact2(asd, attributes);
			asd.setResolvedReleaseId(releaseId);
			app.updateIssue(asd, null);
		}
	}

	@Override
	protected List<IssueProvider> getProviders() {
		// One provider per wrapper, in the configured order.
		List<IssueProvider> providers = Lists.newArrayList();
		for (ArtifactProviderWrapper each : getWrappers()) {
			providers.add(each.getProvider());
		}
		return providers;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return CTFPlugin.class;
	}

	@Editable(name="Release to package", order=1000)
	@ExpressionProvider("getAvailablePackages")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get release to which package.")
	public String getToPackage() {
		return toPackage;
	}

	public void setToPackage(String toPackage) {
		this.toPackage = toPackage;
	}

	@Editable(name="Release Name", order=1100)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get release name")
	public String getReleaseName() {
		return releaseName;
	}

	public void setReleaseName(String releaseName) {
		this.releaseName = releaseName;
	}
	
	@Editable(name="Release Description", order=1200)
	@Multiline
	@Scriptable
	@ScriptApi("Get release description")
	public String getReleaseDescription() {
		return releaseDescription;
	}

	public void setReleaseDescription(String releaseDescription) {
		this.releaseDescription = releaseDescription;
	}

	@Editable(name="Release Status", order=1300)
	@ExpressionProvider("getAvailableReleaseStatuses")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get release status")
	public String getReleaseStatus() {
		return releaseStatus;
	}

	public void setReleaseStatus(String releaseStatus) {
		this.releaseStatus = releaseStatus;
	}

	@Editable(name="Release Maturity", order=1400)
	@ExpressionProvider("getAvailableReleaseMaturities")
	@Scriptable
	@ScriptApi("Get release maturity")
	public String getReleaseMaturity() {
		return releaseMaturity;
	}

	public void setReleaseMaturity(String releaseMaturity) {
		this.releaseMaturity = releaseMaturity;
	}

	@Editable(name="Files to release", order=1500, description="Specify the file pattern here. QuickBuild will " +
			"publish those files to the created release in TeamForge. Path specified here is related to " +
			"workspace.Refer to <a href=\"$docroot/File+Pattern+Reference\">File Pattern Reference</a> for details of valid file patterns.")
	@Scriptable
	@ScriptApi("Get file pattern")
	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePatterns) {
		this.filePattern = filePatterns;
	}

	@Editable(name="Overwrite existed files", order=1600, description="Specify whether overwrite the existed files or not.")
	@ScriptApi("Whether overwrite existed files or not.")
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	@Editable(name="Artifacts to Update", order=1700, description="Specify which artifacts will be updated.")
	public List<ArtifactProviderWrapper> getWrappers() {
		return wrappers;
	}

	public void setWrappers(List<ArtifactProviderWrapper> wrappers) {
		this.wrappers = wrappers;
	}

	@Editable(name="Artifacts with status", order=1800, 
			description="Only artifacts with specified status will be updated. Comma to separate each. " +
					"Leave empty to update all.")
	@Scriptable
	public String getStatusWanted() {
		return statusWanted;
	}

	public void setStatusWanted(String statusWanted) {
		this.statusWanted = statusWanted;
	}
	
	@Override
	@Editable(order=1800, name="Extra Attributes", description="Optionally specify extra attributes when " +
			"update artifacts, with one attribute per line. For example:<br/>" +
			"<code>assignee=admin<br/>" +
			"comment=updated by QuickBuild</code>" +
			"Reference <a href=\"$docroot/Integrating+JIRA+with+QuickBuild\" target=\"_default\">here</a> for available attributes." 
			)
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes used when update the \"fix version/s\" field of applicable issues.")
	public String getExtraAttributes() {
		// Delegates to the base class; the override only attaches the editor and script metadata
		// for this step.
		return super.getExtraAttributes();
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getAvailablePackages() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		if (setting == null) {
			return Collections.emptyMap();
		}
		CollabNetApp app = null;
		try {
			app = new CollabNetApp(setting);
			List<CTFPackage> packages = app.getPackages(setting.getProjectId());
			Map<String, String> map = Maps.newLinkedHashMap();
			for (CTFPackage each : packages) {
				map.put(each.getTitle(), each.getTitle());
			}
			return map;
		} catch (TrackerException e) {
			return Collections.emptyMap();
		} finally {
			CollabNetApp.closeQuietly(app);
		}
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getAvailableReleaseStatuses() {
		Map<String, String> map = Maps.newLinkedHashMap();
		map.put("Active", "Active");
		map.put("Pending", "Pending");
		return map;
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getAvailableReleaseMaturities() {
		// Every entry maps to itself except None, which maps to an empty string so that choice
		// stores no maturity.
		Map<String, String> map = Maps.newLinkedHashMap();
		map.put("None", "");
		map.put("Prototype", "Prototype");
		map.put("Development Build", "Development Build");
		map.put("Alpha", "Alpha");
		map.put("Beta", "Beta");
		map.put("Early Access", "Early Access");
		map.put("Pre-General Availability", "Pre-General Availability");
		map.put("General Availability", "General Availability");
		map.put("Stable", "Stable");
		map.put("Obsolete", "Obsolete");
		return map;
	}
}
