/*
 * Configures a Git repository and carries out the generic repository hooks (checkout, change
 * listing, head revision, tagging, quiet-period check) by handing each one to a GitCli obtained
 * from getGit. getGit syncs the working copy the first time it runs on a grid node, or again
 * whenever the .git directory is missing, and records the node in a set that is never persisted.
 * Credentials are merged into the fetch and push URLs through GitUrl, and the push URL falls back
 * to the fetch URL. Branch settings with spaces or wildcards are expanded into concrete branches
 * with git ls-remote, and a build later resolves its own branch from the request's short branch.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.scm.helper.AbstractRepository;
import com.welremex.quickbuild.plugin.scm.helper.CommitterUtils;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.RevisionInfo;
import com.welremex.quickbuild.repositorysupport.ShortBranch;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.repositorysupport.WorkingDirLocator;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Git", description="Configure a Git repository here. By default, QuickBuild executes " 
		+"\"git\" to pull changes from the repository, and expects this file to be on the system path. " 
		+ "If not, you will need to specify path to this file by configuring the Git plugin through the " 
		+ "plugin management page.")
@ScriptApi
public class GitRepository extends AbstractRepository<GitRevision> {

	private static final long serialVersionUID = 1L;

	private String fetchUrl;
	
	private String pushUrl;
	
	private String userName;
	
	private String password;

	private String destPath;
	
	private String buildRevision;
	
	private String branch;
	
	/**
	 * The default must equal a UserSchema display name, here AuthorName's, or getSchemaValue
	 * throws for new configurations.
	 */
	private String userSchema = "Author Name";
	
	private boolean enableSubmodule = false;
	
	private GitProofBuildSupport proofBuildSupport;
	
	private String referenceRepoPath;
	
	/**
	 * Not serialized by XStream, so it is null after loading; getSyncedNodes creates it lazily and
	 * every node syncs again once per loaded instance.
	 */
	@XStreamOmitField
	private Set<String> syncedNodes;
	
	private static final String DOT_GIT = ".git";
	
	public static final String FETCH_URL = "fetchurl";
	
	public static final String PUSH_URL = "pushurl";

	public static final String USERNAME = "username";
	
	public static final String PASSWORD = "password";
	
	public static final String BRANCH = "branch";
	
	public static final String REFERENCE = "reference";
	
	@Override
	protected void checkoutByRevision(GitRevision revision) {
		// Checks out by the full hash text of the revision, on a working copy getGit has already
		// synced.
		getGit().checkout(revision.toString());
	}

	@Override
	protected List<Changeset> getChangesBetween(GitRevision startRevision, GitRevision endRevision) {
		try{
			List<Changeset> changes = getGit().changesBetween(startRevision, endRevision);
			
			// remove startRevision from the changes
			for (Iterator<Changeset> it = changes.iterator(); it.hasNext();) {
				// Removal goes through the iterator because removing from the list inside this
				// loop would throw ConcurrentModificationException; every entry whose id equals
				// the start hash is dropped, so the result covers only commits after the start.
				Changeset c = it.next();
				if (c.getId().equals(startRevision.getValue()))
					it.remove();
			}
			return changes;
		} catch(Exception e) {
			// an unknown start revision is logged and yields no changes instead of failing
			if(ExceptionUtils.extractImportantMessage(e).contains("fatal: bad object")){
				Context.getLogger().error(String.format("Error calculating changes between commit %s and %s", 
						startRevision.getValue(), endRevision.getValue()), e);
				return new ArrayList<Changeset>(); 
			} else {
				// Any other failure, including one whose message lacks that text, propagates as an
				// unchecked exception.
				throw BootstrapUtils.wrapAsUnchecked(e);
			}
		}
	}

	public void commit(String comment) {
		// Commits locally and then pushes in one chain, so a failed commit prevents the push.
		getGit().commit(comment).push(null);
	}

	public void switchToHead() {
		// Only a null branch falls back to master here.
		getGit().switchToHead(getBranch()!=null?getBranch():"master");
	}

	@Override
	protected GitRevision getHeadRevision() {
		GitCli git = getGit();
		// With no commit or tag configured, the head is FETCH_HEAD, the tip written by the latest
		// git fetch; otherwise the configured commit or tag is resolved, so the branch is then
		// ignored.
		if (StringUtils.isEmpty(getBuildRevision())) {
			return git.revision("FETCH_HEAD");
		} else
			return git.revision(getBuildRevision());
	}

	@Override
	protected RevisionInfo getRevisionInfo(GitRevision revision) {
		return getGit().getRevisionInfo(revision);
	}

	@Override
	public SourceViewSupport<GitRevision> getSourceViewSupport() {
		// Source viewing is wrapped in WorkingDirLocator around the Git-specific support bound to
		// this repository.
		return new WorkingDirLocator<GitRevision>(new GitSourceViewSupport(this)) ;
	}

	@Override
	protected boolean isQuietSince(Date date) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Asks for at most one commit (-1) newer than the date, formatted with the JVM's default
		// time zone; an empty list means nothing was committed since then.
		List<Changeset> changes = getGit().changes("-1 --since=\"" + fmt.format(date) + "\"");
		return changes.isEmpty();
	}
	
	@Override
	protected void labelOnRevision(GitRevision revision, String label, String comment) {
		getGit().tagRemote(revision, label, comment);
	}

	private String getActualUrl(String url, boolean descriptive) {
		// Both forms carry the configured user name and password; the plain toString form is the
		// one written into getCurrentRC and handed to git ls-remote.
		GitUrl scmUrl = new GitUrl(url, getUserName(), getPassword());
		if (descriptive) {
			return scmUrl.toDescriptiveString();
		} else {
			return scmUrl.toString();
		}
	}
	
	public String getActualFetchUrl(boolean descriptive) {
		return getActualUrl(getFetchUrl(), descriptive);
	}
	
	public String getActualPushUrl(boolean descriptive) {
		// A null or empty push URL sends tags to the fetch URL, with the same credential handling.
		if (StringUtils.isEmpty(getPushUrl())) {
			return getActualFetchUrl(descriptive);
		} else {
			return getActualUrl(getPushUrl(), descriptive);
		}
	}
	
	@Editable(order=1000, name="Fetch URL", description="Specify URL of a git repository to fetch changes from, "
			+ "for example:<em>http://scm-host:8000/repo.git</em>")
	@NotEmpty
	@ScriptApi("Get URL of the repository to pull changes from.")
	@Scriptable
	public String getFetchUrl() {
		return fetchUrl;
	}

	public void setFetchUrl(String fetchUrl) {
		this.fetchUrl = fetchUrl;
	}

	@Editable(order=1100, name="Push URL", description="Optionally specify the push url to push tags to remote repository. " 
			+ "If blank, the fetch url is used.")
	@ScriptApi("Get push url of the remote repository to push tags.")
	@Scriptable
	public String getPushUrl() {
		return pushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}

	@Editable(order=1200, name="User Name", description="Optionally specify the user who has permission to access "
			+ "the above url.")
	@ScriptApi("Get the user name used to login the remote repository.")
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=1300, description="Specify password of the above user."
			+ "<br><span class='bold red'>IMPORTANT:</span> " 
			+ "For SSH based protocols (ssh, scp, sftp), please do NOT specify password here. You need to use public key "
			+ "authentication without pass phrase instead to avoid hanging. Refer to http://docs.example for details.")
	@Password
	@ScriptApi("Get password to access the repository. Null if not specified.")
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=1400, name="Destination Path", description="Specify the destination path to which contents "
			+ "in the above url will be retrieved into. This path is relative to the running configuration's "
			+ "workspace. If left empty, the workspace directory itself will be used to put checked out contents.")
	@ScriptApi("Get destination path to put checked out files. Null if workspace directory is used.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Editable(order = 1600, name = "Committer User Schema", description = "Consider author's or committer's "
			+ "name or email as the owner of each changeset.")
	@NotEmpty
	@ChoiceProvider("getAllSchema")
	public String getUserSchema() {
		return userSchema;
	}

	public void setUserSchema(String userSchema) {
		this.userSchema = userSchema;
	}
	
	@Editable(order=2000, name="Reference Repo", description="The reference repository used when cloning repo")
	@Scriptable
	@Advanced
	public String getReferenceRepoPath() {
		return referenceRepoPath;
	}
	
	public void setReferenceRepoPath(String referenceRepoPath){
		this.referenceRepoPath = referenceRepoPath;
	}
	
	public UserSchema getSchemaValue() {
		// Throws IllegalArgumentException when the stored text is empty or matches no display name
		// exactly.
		return UserSchema.fromDisplayName(getUserSchema());
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAllSchema() {
		List<String> values = new ArrayList<String>();
		for (UserSchema each:UserSchema.values())
			values.add(each.getDisplayName());
		return values;
	}

	@Editable(order=1700, name="Branch Name", description="Optionally specify the branch which you want to pull. "
			+ "If not specified, the 'master' branch will be used. Specifically, if the name contains wildcards, "
			+ "QB will build all branches matching the pattern upon branch update.")
	@ScriptApi("Get specified branch to build against.")
	@Scriptable
	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getActualBranch() {
		String branch = getBranch();
		if (StringUtils.isEmpty(branch)) {
			return "master";
		} else if (branch.contains(" ") || branch.contains("*") || branch.contains("?")) {
			ShortBranch shortBranch = getBuild().getRequest().getShortBranch();
			if (shortBranch != null)
				return shortBranch.getName();
			else {
				// A pattern branch with no short branch on the request cannot be resolved, so the
				// build fails here.
				throw new QuickbuildException("Unable to determine short branch to build against.");
			}
		} else {
			return branch;
		}
	}
	
	@Editable(order=1800, name="Commit or Tag to Build", description="Optionally specify commit or tag to build "
			+ "against. If specified, branch information specified above will be ignored; otherwise, tip commit "
			+ "of above branch will be checked out.")
	@ScriptApi("Get specified commit or tag to build against. Null to build against tip commit.")
	@Scriptable
	public String getBuildRevision() {
		return buildRevision;
	}

	public void setBuildRevision(String buildRevision) {
		this.buildRevision = buildRevision;
	}
	
	@Editable(order = 1900, name = "Enable Submodule", description = "Tell QuickBuild to update submodules or not. "
			+ "If enabled, QuickBuild will update submodules, otherwise, QuickBuild will ignore the submodules.")
	@ScriptApi("Enable submodule or not")
	public boolean isEnableSubmodule() {
		return enableSubmodule;
	}

	public void setEnableSubmodule(boolean enableSubmodule) {
		this.enableSubmodule = enableSubmodule;
	}

	public Collection<ShortBranch> getShortBranches() {
		// A fixed commit or tag disables branch discovery; a plain branch name also yields null,
		// so only pattern branches return a collection.
		if (getBuildRevision() != null) {
			return null;
		} else {
			String branch = getBranch();
			if (branch != null && (branch.contains(" ") || branch.contains("*") || branch.contains("?"))) {
				Commandline cmd = new Commandline(getGitPath());
				String actualUrl = new GitUrl(getFetchUrl(), getUserName(), getPassword()).toString();
				// Runs git ls-remote against the credential-bearing fetch URL with the branch text
				// as the ref filter.
				cmd.addArgValue("ls-remote").addArgValue(actualUrl).addArgLine(branch);
				final Collection<ShortBranch> shortBranches = new ArrayList<>();
				cmd.execute(new LineConsumer() {
					
					@Override
					public void consume(String line) {
						ShortBranch shortBranch = new ShortBranch();
						// ls-remote prints hash, tab, ref name; a line such as abc123 then a tab
						// then refs/heads/dev gives name refs/heads/dev and revision abc123,
						// keeping the full ref name.
						shortBranch.setName(StringUtils.substringAfter(line, "\t").trim());
						shortBranch.setRevision(StringUtils.substringBefore(line, "\t").trim());
						shortBranches.add(shortBranch);
					}
				}, new LineConsumer.WarnLogger()).checkReturnCode();
				return shortBranches;
			} else {
				return null;
			}
		}
	}
	
	private GitCli getGit() {
		// A new GitCli is built for every call, so the only state shared across calls is the
		// synced-node set.
		GitCli gitCli = new GitCli(this);
		String nodeAddress = Grid.instance.getLocalNode().getAddress();
		// Sync runs once per node address, and again if the .git directory has vanished from the
		// working dir, as after a cleaned workspace.
		if (!getSyncedNodes().contains(nodeAddress) || !new File(getWorkingDir(), DOT_GIT).exists()) {
			gitCli.sync();
			getSyncedNodes().add(nodeAddress);
		}
		
		return gitCli;
	}
	
	private Set<String> getSyncedNodes(){
		if(syncedNodes == null)
			syncedNodes = new HashSet<>();
		return syncedNodes;
	}
	
	public File dotGit(){
		return new File(getWorkingDir(), DOT_GIT);
	}
	
	public boolean exists(){
		// A working dir alone is not enough; it must also contain .git to count as an existing
		// clone.
		return getWorkingDir().exists() && dotGit().exists();
	}
	
	public Properties getCurrentRC(){
		// Holds the actual non-descriptive URLs, so any configured password ends up in these
		// properties.
		Properties properties = new Properties();
		properties.put(FETCH_URL, getActualFetchUrl(false));
		properties.put(PUSH_URL, getActualPushUrl(false));
		// A null or empty reference path leaves the reference key absent.
		if(Strings.isNullOrEmpty(getReferenceRepoPath()))
			properties.remove(REFERENCE);
		else
			properties.put(REFERENCE, getReferenceRepoPath());
		return properties;
	}
	
	@Override
	@Editable(order=700, description="Check this to enable proof build for this repository.")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled for this repository.")
	@Advanced
	public GitProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}
	
	public void setProofBuildSupport(GitProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}
	
	public static String getGitPath(){
    	// An empty configured path falls back to the plain git command, resolved through the
    	// system path.
    	GitPluginSetting setting = GitPluginSetting.get();
    	String path = setting.getGitExePath();
    	if(StringUtils.isEmpty(path)){
    		path = "git";
    	}
    	
    	return path;
    }

	public String getEmail(String committer) {
		// Email schemas take the committer string as the email; name-and-email schemas keep the
		// second part of the split; name-only schemas give null.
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
	
	@Override
	public String format(String type, Map<String, Object> map) {
		// valueOf throws IllegalArgumentException for a name FormatType lacks, and FormatType
		// constants other than the two below reach the default branch.
		FormatType t = FormatType.valueOf(type);
		String rev = null;
		switch(t){
		case CHANGEID:
			rev = (String) map.get("changeId");
			break;
		case EDITION:
			rev = (String) map.get("edition");
			break;
		default:
			throw new IllegalArgumentException("Unknown format field type " + type);
		}
		// The map value is cast to String and shortened by the plugin's configured id length.
		return new GitRevision(rev).toShortId();
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument document, Stack<Integer> versions){
		document.setValue("referenceRepoPath", "");
	}
}
