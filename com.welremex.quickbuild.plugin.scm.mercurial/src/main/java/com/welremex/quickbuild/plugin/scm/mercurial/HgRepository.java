package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.scm.helper.AbstractRepository;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.repositorysupport.WorkingDirLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Mercurial repository settings. The repository is cloned into the working directory and pulled
 * before use; revisions are changeset hashes of the configured branch.
 */
@Editable(name="Mercurial", description="Configure a Mercurial repository here. By default, QuickBuild executes "
		+ "\"hg\" to pull changes from the repository, and expects this file to be on the system path. "
		+ "If not, you will need to specify path to this file by configuring the Mercurial plugin through the "
		+ "plugin management page.")
@ScriptApi
public class HgRepository extends AbstractRepository<HgRevision> {

	private static final long serialVersionUID = 1L;

	private static final String DOT_HG = ".hg";
	
	public static final String PULL_URL = "pullurl";
	
	public static final String PUSH_URL = "pushurl";
	
	public static final String BRANCH = "branch";
	
	private String pullUrl;
	
	private String pushUrl;
	
	private String userName;
	
	private String password;
	
	private String branch;
	
	private String buildRevision;
	
	private String destPath;
	
	@Editable(order=1000, name="Pull URL", description="Specify URL of a mercurial repository to pull changes from, "
			+ "for example: <em>http://scm-host:8000/repo</em>")
	@NotEmpty
	@ScriptApi("Get URL of the repository to pull changes from.")
	@Scriptable
	public String getPullUrl() {
		return pullUrl;
	}

	public void setPullUrl(String pullUrl) {
		this.pullUrl = pullUrl;
	}

	@Editable(order=1100, name="Push URL", description="Optionally specify the url to push tags to. "
			+ "If blank, the pull url is used.")
	@ScriptApi("Get URL of the repository to push tags to. Null if pull url is used.")
	@Scriptable
	public String getPushUrl() {
		return pushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}

	@Editable(order=1200, name="User Name", description="Optionally specify the user who has permission to access "
			+ "the above url.")
	@ScriptApi("Get the user name used to access the remote repository.")
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=1300, description="Specify password of the above user.")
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

	@Editable(order=1700, name="Branch Name", description="Optionally specify the branch to build against. "
			+ "If not specified, the 'default' branch will be used.")
	@ScriptApi("Get specified branch to build against. Null if the default branch is used.")
	@Scriptable
	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getActualBranch() {
		if (StringUtils.isEmpty(getBranch()))
			return "default";
		else
			return getBranch();
	}
	
	@Editable(order=1800, name="Revision to Build", description="Optionally specify a revision or tag to build "
			+ "against. If not specified, the tip of the above branch will be checked out.")
	@ScriptApi("Get specified revision to build against. Null to build against the branch tip.")
	@Scriptable
	public String getBuildRevision() {
		return buildRevision;
	}

	public void setBuildRevision(String buildRevision) {
		this.buildRevision = buildRevision;
	}

	private String getActualUrl(String url, boolean descriptive) {
		HgUrl hgUrl = new HgUrl(url, getUserName(), getPassword());
		if (descriptive)
			return hgUrl.toDescriptiveString();
		else
			return hgUrl.toString();
	}
	
	public String getActualPullUrl(boolean descriptive) {
		return getActualUrl(getPullUrl(), descriptive);
	}
	
	/**
	 * A blank push url reuses the pull url.
	 */
	public String getActualPushUrl(boolean descriptive) {
		if (StringUtils.isEmpty(getPushUrl()))
			return getActualPullUrl(descriptive);
		else
			return getActualUrl(getPushUrl(), descriptive);
	}
	
	public File dotHg() {
		return new File(getWorkingDir(), DOT_HG);
	}
	
	public boolean exists() {
		return getWorkingDir().exists() && dotHg().exists();
	}
	
	/**
	 * An empty plugin setting falls back to "hg" found on the system path.
	 */
	public String getHgPath() {
		String path = HgPluginSetting.get().getHgExePath();
		if (StringUtils.isEmpty(path))
			return "hg";
		else
			return path;
	}
	
	@Override
	public Properties getCurrentRC() {
		Properties properties = new Properties();
		properties.put(PULL_URL, getActualPullUrl(false));
		properties.put(PUSH_URL, getActualPushUrl(false));
		properties.put(BRANCH, getActualBranch());
		return properties;
	}
	
	private HgCli getHg() {
		return new HgCli(this).sync();
	}
	
	@Override
	protected void checkoutByRevision(HgRevision revision) {
		getHg().checkout(revision.toString());
	}

	@Override
	protected HgRevision getHeadRevision() {
		return getHg().revision(getBuildRevision());
	}

	@Override
	protected void labelOnRevision(HgRevision revision, String label, String comment) {
		getHg().tagRemote(revision.toString(), label, comment);
	}

	/**
	 * The hg range includes the start revision, which belongs to the previous build and is
	 * dropped.
	 */
	@Override
	protected List<Changeset> getChangesBetween(HgRevision since, HgRevision until) {
		List<Changeset> changes = new ArrayList<Changeset>(getHg().changesBetween(
				since != null? since.toString(): null, until != null? until.toString(): null));
		if (since != null) {
			for (Iterator<Changeset> it = changes.iterator(); it.hasNext();) {
				if (since.getValue().equals(it.next().getId()))
					it.remove();
			}
		}
		return changes;
	}

	@Override
	protected boolean isQuietSince(Date date) {
		return getHg().changesSince(date, null).isEmpty();
	}

	@Override
	public ProofBuildSupport<? extends LocalChange> getProofBuildSupport() {
		return null;
	}

	@Override
	public SourceViewSupport<HgRevision> getSourceViewSupport() {
		return new WorkingDirLocator<HgRevision>(new HgSourceViewSupport(this));
	}

	@Override
	public String format(String type, Map<String, Object> map) {
		FormatType formatType = FormatType.valueOf(type);
		String rev;
		switch (formatType) {
		case CHANGEID:
			rev = (String) map.get("changeId");
			break;
		case EDITION:
			rev = (String) map.get("edition");
			break;
		default:
			throw new IllegalArgumentException("Unknown format field type " + type);
		}
		return new HgRevision(rev).toShortId();
	}
	
	@Override
	public String toString() {
		return getName() + " (" + getActualPullUrl(true) + ")";
	}
	
}
