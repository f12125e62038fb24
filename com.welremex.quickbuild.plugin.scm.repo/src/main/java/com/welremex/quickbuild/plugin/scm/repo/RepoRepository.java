/*
 * Runs a repo-tool checkout in the working directory and answers build questions about it, such as
 * checkout, change detection, labelling and quiet-period checks. Most operations first call
 * sync(), which initializes the tree through RepoCli when it is missing or when
 * hasSettingChanged() is true. They then read the manifest from the .repo directory and run a
 * GitCommand inside each listed project's directory. A build revision carries only a date, and
 * each project resolves that date to its own commit. Credentials are merged into URLs by GitUrl,
 * and the user schema decides how committer strings become changeset owners and emails.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.scm.git.GitRevision;
import com.welremex.quickbuild.plugin.scm.git.GitUrl;
import com.welremex.quickbuild.plugin.scm.git.UserSchema;
import com.welremex.quickbuild.plugin.scm.helper.AbstractRepository;
import com.welremex.quickbuild.plugin.scm.helper.CommitterUtils;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LoggerConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Google Repo", description="Configure a Google Repo repository here. " +
		"You may need configure repo plugin and git plugin if the repo " +
		"command and git command are not in system path.")
@ScriptApi
public class RepoRepository extends AbstractRepository<RepoRevision> {

	private static final long serialVersionUID = 1L;
	
	private String manifestUrl;
	
	private String manifestFileName;
	
	private String manifestBranch;
	
	private String checkoutTag;
	
	private String username;
	
	private String password;
	
	private String destPath;
	
	/**
	 * Holds a UserSchema display name rather than the enum; getSchemaValue() converts it on each
	 * use, so it must match one of the names from getAllSchema().
	 */
	private String userSchema = "Author Name";
	
	private int jobNumber = 5;
	
	/**
	 * Key for the manifest URL entry in the properties built by getCurrentRC().
	 */
	public static final String MANIFEST_URL = "manifesturl";
	
	/**
	 * Key for the manifest branch entry in getCurrentRC(); it is always present there, falling
	 * back to "master".
	 */
	public static final String MANIFEST_BRANCH = "manifestbranch";
	
	public RepoRepository() {
		// Only the manifest URL gets a default; the branch, manifest file name, tag, credentials
		// and destination path start as null.
		manifestUrl = "git://android.git.kernel.org/platform/manifest.git";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void checkoutByRevision(RepoRevision revision) {
		// The revision argument is not consulted here: the result is the freshly synced tree,
		// which is then optionally moved to the configured tag.
		sync();
		
		final String tag = getCheckoutTag();
		if (!Strings.isNullOrEmpty(tag))  {
			// Each project yields null on success or when it is skipped, and a (project name,
			// error message) pair when git checkout exits non-zero.
			List<Pair<String, String>> results = forall(new GitFunction<Pair<String, String>>() {

				@Override
				public Pair<String, String> apply(RepoProject each) {
					File dir = new File(getWorkingDir(), each.getPath());
					// A project listed in the manifest but absent on disk is only warned about; it
					// does not count as a failure.
					if (!dir.exists()) {
						getLogger().warn("No project - " + each.getName() + " found on directory: " + dir);
						return null;
					}
					
					getLogger().info("Checking out project " + each.getName() + " to tag " + tag);
					GitCommand cmd = new GitCommand().checkout(tag);
					Commandline.ExecuteResult result = cmd.execute(dir, LoggerConsumer.debugConsumer(), 
							LoggerConsumer.errorConsumer());
					if (result.getReturnCode() != 0) {
						return new Pair<String, String>(each.getName(), result.getErrorMessage());
					}
					
					return null;
				}
				
			});
			
			// This loop is what actually runs the checkouts, because the list is lazy. A failing
			// project does not stop the remaining projects; the checkout fails after the loop.
			boolean failed = false;
			for (Pair<String, String> each: results) {
				if (each != null) {
					getLogger().error("Check out project " + each.getFirst() + " failed due to: " + each.getSecond());
					failed = true;
				}
			}
			// Throws IllegalStateException after every project has been tried, so one bad project
			// still leaves the others on the tag.
			Preconditions.checkState(!failed, "Check out tag " + tag + " failed for one or more projects.");
		}
	}

	@Override
	protected RepoRevision getHeadRevision() {
		// The head is just the current time; projects are pinned later by resolving this date to a
		// commit inside each project.
		RepoRevision rev = new RepoRevision();
		rev.setDate(new Date());
		return rev;
	}

	@Override
	protected void labelOnRevision(RepoRevision revision, String label, String comment) {
		// The manifest's default fetch URL is the base that each project's push URL is built from
		// below.
		RepoManifest manifest = RepoManifest.readFrom(dotRepo());
		String baseUrl = manifest.getDefaultFetchUrl();
		
		for (RepoProject each : manifest.getProjects()) {
			File dir = new File(getWorkingDir(), each.getPath());
			if (!dir.exists()) {
				getLogger().warn("The project " + each.getName() + 
						" does not exist on directory: " + dir);
				continue;
			}
			Context.getLogger().debug("Get git revision of project " + each 
					+ " for build revision - " + revision);
			// Resolves this project's commit as of the build revision's date; the first output
			// line is taken as the commit id to tag.
			GitCommand cmd = new GitCommand().revision(revision.getDate()); 
			LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, "UTF-8");
			Commandline.ExecuteResult result = cmd.execute(dir, consumer, LoggerConsumer.errorConsumer());
			result.checkReturnCode();
			
			String rev = consumer.firstLine();
			Preconditions.checkState(!Strings.isNullOrEmpty(rev), 
					"Get revision of project " + each.getName() + " failed.");
			
			getLogger().debug("Add tag to local directory " + dir + " ...");
			String actualComment = comment;
			// An empty or null comment is replaced, e.g. label "v1" gives "Add tag v1 by
			// QuickBuild".
			if (Strings.isNullOrEmpty(comment)) {
				actualComment = "Add tag " + label + " by QuickBuild";
			}
			cmd = new GitCommand().tagLocal(rev, label, actualComment);
			result = cmd.execute(dir, LoggerConsumer.debugConsumer(), LoggerConsumer.infoConsumer());
			result.checkReturnCode();
			
			String pushUrl = StringUtils.stripEnd(baseUrl, "/") + "/" + each.getName();
			getLogger().debug("Push tags to remote " + pushUrl + " ...");
			// Passes the same push URL twice through getActualUrl: once in plain form with
			// credentials and once in descriptive form.
			cmd = new GitCommand().tagRemote(getActualUrl(pushUrl, false), getActualUrl(pushUrl, true));
			result = cmd.execute(dir, LoggerConsumer.debugConsumer(), LoggerConsumer.errorConsumer());
			result.checkReturnCode();
		}
	}

	/**
	 * Reads the manifest once per call, so sync() must have run first. Guava's Lists.transform
	 * returns a lazy view: func runs when an element is read, and again each time it is re-read,
	 * which repeats the git commands.
	 */
	public <T> List<T> forall(final GitFunction<T> func) {
		RepoManifest manifest = RepoManifest.readFrom(dotRepo());
		return Lists.transform(manifest.getProjects(), func);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<Changeset> getChangesBetween(final RepoRevision start,
			final RepoRevision end) {
		// Syncs first so the log covers the latest fetched commits and the manifest exists.
		sync();
		
		List<Changeset> changes = Lists.newArrayList();
		// Each project contributes the changesets logged between the two revision dates. A missing
		// directory contributes an empty list, but a non-zero git exit throws and ends the whole
		// collection.
		List<List<Changeset>> arrays = forall(new GitFunction<List<Changeset>>() {
			
			@Override
			public List<Changeset> apply(RepoProject each) {
				File dir = new File(getWorkingDir(), each.getPath());
				if (!dir.exists()) {
					getLogger().warn("No changes found for project - " + each.getName() 
							+ " because the project does not check out.");
					return Collections.emptyList();
				}
				
				GitCommand cmd = new GitCommand().log(start.getDate(), end.getDate());
				ChangeLogConsumer consumer = new ChangeLogConsumer(each.getName(), 
						each.getPath(), getSchemaValue());
				Commandline.ExecuteResult result = cmd.execute(dir, consumer,
						new LineConsumer.ErrorLogger("UTF-8"));
				result.checkReturnCode();
				return consumer.getChanges();
			}
		});
		// Reading each element here is what runs git log for that project, in manifest order.
		for (List<Changeset> each: arrays) {
			changes.addAll(each);
		}
		
		return changes;
	}

	/**
	 * Initializes the tree only when the working directory is missing or the settings differ from
	 * the saved ones. A fresh init wipes the old directory, so every project is fetched again.
	 */
	protected void sync() {		
		RepoCli cli = new RepoCli(this);
		File workingDir = getWorkingDir();
		// Starts true so that a sync with no init still saves the settings; it is false only while
		// init is in progress.
		boolean initDone = true;
		try {
			// init the working directory if it does not exists or if the manifest 
			// file has changed, for manifest file change, see manifest url and 
			// manifest branch for details. 
			if (!workingDir.exists() || hasSettingChanged()) {
				// remove the old working directory.
				if (workingDir.exists()) {
					getLogger().info("Deleting old working directory ...");
					FileUtils.deleteDir(getWorkingDir());
				}

				initDone = false;
				FileUtils.createDir(getWorkingDir());
				cli.repoinit();
				initDone = true;
			}
			
			// Runs on every call, right after a fresh init and on an existing tree alike.
			cli.reposync(RepoCli.SyncType.BOTH);
		} finally {
			// The current settings are saved even when sync fails, but not when init fails.
			if (initDone) {
				saveRC();
			}
		}
	}

	/**
	 * Returns false as soon as any existing project has a commit since the date, and true when
	 * none do, including when the manifest lists no projects.
	 */
	protected boolean isQuietSince(final Date date) {
		// sync() initializes a missing checkout, so a first build has history to inspect too.
		sync();
		RepoManifest manifest = RepoManifest.readFrom(dotRepo());
		for (RepoProject each : manifest.getProjects()) {
			File dir = new File(getWorkingDir(), each.getPath());
			if (!dir.exists()) {
				getLogger().warn("Ignore detecting changes for project - " 
								+ each.getName() + " because no project directory found - " 
								+ dir);
				continue;
			}
			
			// No end date and a count of 1, since a single entry already proves activity; the
			// return code is not checked here.
			GitCommand cmd = new GitCommand().log(date, null, 1);
			ChangeLogConsumer consumer = new ChangeLogConsumer(each.getName(), 
					each.getPath(), getSchemaValue());
			cmd.execute(dir, consumer, LoggerConsumer.errorConsumer());
			if (!consumer.getChanges().isEmpty()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null rather than a support object.
	 */
	public ProofBuildSupport<? extends LocalChange> getProofBuildSupport() {
		return null;
	}

	/**
	 * Creates a new view object on each call, bound to this repository's working directory.
	 */
	public SourceViewSupport<RepoRevision> getSourceViewSupport() {
		return new RepoSourceViewSupport(this);
	}

	@Editable(name="Manifest URL", order=1000, 
			description="The location of the manifest repository (passed to repo init's -u option). " +
					"Defaults to git://android.git.kernel.org/platform/manifest.git. ")
	@NotEmpty
	@ScriptApi("Get the url of manifest.git")
	@Scriptable
	public String getManifestUrl() {
		return manifestUrl;
	}

	public void setManifestUrl(String manifestUrl) {
		this.manifestUrl = manifestUrl;
	}

	@Editable(name="Manifest File Name", order=1200, 
			description="The name of the initial manifest file (passed to repo init's -m option). " +
					"Defaults to default.xml. ")
	@ScriptApi("Get the manifest file name.")
	@Scriptable
	public String getManifestFileName() {
		return manifestFileName;
	}

	public void setManifestFileName(String manifestFileName) {
		this.manifestFileName = manifestFileName;
	}

	@Editable(name="Manifest Branch", order=1100, 
			description="The branch within the manifest repository to check out (passed to " +
					"repo init's -b option). Defaults to master.")
	@ScriptApi("Get the manifest branch.")
	@Scriptable
	public String getManifestBranch() {
		return manifestBranch;
	}

	public void setManifestBranch(String manifestBranch) {
		this.manifestBranch = manifestBranch;
	}
	
	@Editable(name="Checkout Tag", order=1300, 
			description="The tag which you want to checkout")
	@Scriptable
	@ScriptApi("Get the checkout tag.")
	public String getCheckoutTag() {
		return checkoutTag;
	}

	public void setCheckoutTag(String tag) {
		this.checkoutTag = tag;
	}

	@Editable(order=1400, name="User name", description="Optionally specify the " 
			+ "user who has permission to access the above url.")
	@ScriptApi("Get the user name used to login the remote repository.")
	@Scriptable
	public String getUsername() {
		return username;
	}

	public void setUsername(String userName) {
		this.username = userName;
	}
	
	@Editable(order=1500, description="Specify password of the above user.<br>" +
			"<span class='bold red'>IMPORTANT:</span> " +
			"For SSH based protocols (ssh, scp, sftp), please do NOT specify password " +
			"here. You need to use public key authentication without pass phrase instead " +
			"to avoid hanging. Refer to http://wiki.example for details.")
	@Password
	@ScriptApi("Get password to access the repository. Null if not specified.")
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@Editable(order=1600, name="Destination Path", description="Specify the destination " +
			"path to which contents in the above url will be retrieved into. This path is " +
			"relative to the running configuration's workspace. If left empty, the workspace " +
			"directory itself will be used to put checked out contents.")
	@ScriptApi("Get destination path to put checked out files. Null if workspace directory is used.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	
	@Editable(order=1700, name="Committer User Schema", 
			description="Consider author's or committer's name or email as the owner of each changeset.")
	@NotEmpty
	@ChoiceProvider("getAllSchema")
	public String getUserSchema() {
		return userSchema;
	}

	public void setUserSchema(String userSchema) {
		this.userSchema = userSchema;
	}
	
	@Editable(order=1800, name="Simultaneous Jobs", 
			description="Number of projects to fetch simultaneously, passed to repo sync's -j option.")
	public int getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}

	/**
	 * Supplies the choices for the user schema field: the display names of all UserSchema
	 * constants, in declaration order.
	 */
	private static List<String> getAllSchema() {
		List<String> values = new ArrayList<>();
		for (UserSchema each : UserSchema.values()) {
			values.add(each.getDisplayName());
		}
		
		return values;
	}
	
	/**
	 * Combines the URL with the configured username and password through GitUrl; descriptive picks
	 * toDescriptiveString() over toString().
	 */
	private String getActualUrl(String url, boolean descriptive) {
		GitUrl scmUrl = new GitUrl(url, getUsername(), getPassword());
		if (descriptive) {
			return scmUrl.toDescriptiveString();
		} else {
			return scmUrl.toString();
		}
	}
	
	public String getActualManifestUrl(boolean descriptive) {
		return getActualUrl(getManifestUrl(), descriptive);
	}
	
	public UserSchema getSchemaValue() {
		return UserSchema.fromDisplayName(getUserSchema());
	}
	
	/**
	 * Email schemas return the committer string unchanged, and name-and-email schemas return the
	 * part after splitting. Any other schema, such as name-only, returns null.
	 */
	public String getEmail(String committer) {
		switch (getSchemaValue()) {
		case AuthorEmail: 
		case CommitterEmail:
			return committer;
		case AuthorNameAndEmail: 
		case CommitterNameAndEmail:
			return CommitterUtils.splitUserAndEmail(committer).getSecond();
		default: 
			return null;
		}
	}
	
	/**
	 * A blank branch is recorded as "master", while the manifest file name and tag are added only
	 * when set, so leaving them unset omits their keys entirely.
	 */
	public Properties getCurrentRC() {
		Properties properties = new Properties();
		properties.put(MANIFEST_URL, getActualManifestUrl(false));
		if (!Strings.isNullOrEmpty(getManifestBranch())) {
			properties.put(MANIFEST_BRANCH, getManifestBranch());
		} else {
			properties.put(MANIFEST_BRANCH, "master");
		}

		if (!Strings.isNullOrEmpty(getManifestFileName())) {
			properties.put("manifestfilename", getManifestFileName());
		}

		if (!Strings.isNullOrEmpty(getCheckoutTag())) {
			properties.put("CURRENT_TAG", getCheckoutTag());
		}
		
		return properties;
	}

	/**
	 * Falls back to the bare command "repo", resolved through the system path, when the plugin
	 * setting is blank.
	 */
	public String getRepoPath() {
		RepoPluginSetting setting = RepoPluginSetting.get();
		String path = setting.getRepoExePath();
		if (Strings.isNullOrEmpty(path)) {
			return "repo";
		} else {
			return path;
		}
	}

	/**
	 * Directory name of the repo metadata, also spelled out as ".repo" in
	 * RepoSourceViewSupport.getProjectOfPath().
	 */
	static String DOT_REPO = ".repo";
	
	public File dotRepo() {
		return new File(getWorkingDir(), DOT_REPO);
	}

	/**
	 * Needs both the working directory and its .repo metadata, so an empty working directory
	 * counts as not existing.
	 */
	public boolean exists() {
		return getWorkingDir().exists() && dotRepo().exists();
	}
	
	public String format(String type, Map<String, Object> map) {
		// valueOf throws IllegalArgumentException for a name that is not a FormatType constant;
		// the default branch covers constants other than the two handled.
		FormatType formatType = FormatType.valueOf(type);
		String rev = null;
		switch (formatType) {
		case CHANGEID:
			rev = (String)map.get("changeId");
			break;
		case EDITION:
			rev = (String)map.get("edition");
			break;
		default:
			throw new IllegalArgumentException("Unknown format field type " + type);
		}
		
		// The map value must be a String, or the cast above fails; it is shortened to a short id
		// by GitRevision.
		return new GitRevision(rev).toShortId();
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument document, Stack<Integer> versions) {
		// Writes "24" as the stored jobNumber value of the versioned document.
		document.setValue("jobNumber", "24");
	}
	
	/**
	 * Guava function from a manifest project to a per-project result, applied lazily by forall().
	 */
	interface GitFunction<T> extends Function<RepoProject, T>{}
}
