/*
 * Holds the user-editable settings of a Bazaar repository and implements the checkout, change,
 * head, quiet-period and label hooks of AbstractRepository. Each hook creates a fresh BazaarCli
 * through getBazaar(), and that client reads the URL, the credentials and the cached client
 * version back from this object. Revisions carry their branch URL, and change calculation refuses
 * revisions whose URL differs from the configured one. Credentials are folded into command URLs by
 * BzrUrl, and format() renders change ids and editions from a value map.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.scm.helper.AbstractRepository;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.TooBigXMLLogException;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.repositorysupport.WorkingDirLocator;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Bazaar", description="Configure a Bazaar repository here. By default, QuickBuild executes "
		+ "\"bzr\" to checkout from the repository, and expects this file to be on the "
		+ "system path. If not, you will need to specify path to this file by configuring the "
		+ "Bazaar plugin through the plugin management page.")
@ScriptApi
public class BzrRepository extends AbstractRepository<BzrRevision> {

	private static final long serialVersionUID = 1L;
	
	private String url;
	
	private String userName;
	
	private String password;
	
	private String buildRevision;
	
	private String destPath;
	
	/**
	 * Lazily filled by getBzrVersion(). Because it is transient, it is not serialized, and the
	 * version is detected again after deserialization.
	 */
	private transient CliVersion bzrVersion;
	
	private BzrProofBuildSupport proofBuildSupport;
	
	private static final String DOT_BZR = ".bzr";
	
	/**
	 * BazaarCli.checkout() uses this to choose between updating in place and making a new
	 * checkout.
	 */
	public boolean exists() {
		return getWorkingDir().exists() && dotBzr().exists(); 
	}

	public File dotBzr() {
		return new File(getWorkingDir(), DOT_BZR);
	}
	
	/**
	 * Only the descriptive URL form is exposed here, not the plain form.
	 */
	public Properties getCurrentRC() {
		Properties props = new Properties();
		
		props.put("url", getActualUrl(true));
		
		return props;
	}
	
	/**
	 * sync() runs before the client is returned, so the working directory exists before any
	 * command runs.
	 */
	private BazaarCli getBazaar() {
		return new BazaarCli(this).sync();
	}

	@Override
	protected void checkoutByRevision(BzrRevision revision) {
		getBazaar().checkout(revision.toString());
	}

	/**
	Revisions without value or from a different branch url are treated as invalid
	*/
	private boolean isValidRevision(BzrRevision rev) {
		if (StringUtils.isEmpty(rev.getValue())) 
			return false;
		
		if (getUrl().equalsIgnoreCase(rev.getBranchUrl())) 
			return true;
		
		return false;
	}		
	
	@Override
	protected List<Changeset> getChangesBetween(BzrRevision startRevision,
			BzrRevision endRevision) {
		try {
			if (!isValidRevision(startRevision)) {
				getLogger().info("Start revsion " + startRevision + " is in a different branch, ignore calculating changes");
				return Collections.emptyList();
			}
			else if (!isValidRevision(endRevision)) {
				getLogger().info("End revsion " + endRevision + " is in a different branch, ignore calculating changes");
				return Collections.emptyList();
			}

			return getBazaar().changesBetween(startRevision.toString(), endRevision.toString());
		} catch (TooBigXMLLogException e) {
			Context.getLogger().warn("There are too many changes between " + startRevision + " and " + endRevision + ". Ignore calculating changes");
			return Collections.emptyList();
		}
	}

	@Override
	protected BzrRevision getHeadRevision() {
		String rev;
		// An empty build revision asks for the tip of the branch.
		if (StringUtils.isEmpty(getBuildRevision()))
			rev = getBazaar().revision(null);
		else 
			rev = getBazaar().revision(getBuildRevision());
		// "0" is rejected as well as an empty value.
		if (StringUtils.isEmpty(rev) || "0".equals(rev))
			throw new ScmException("Can not detect the correct revision of repository " + this);
		// The revision records the current URL so that isValidRevision() can later match it.
		return new BzrRevision(rev, getUrl());
	}
	
	@Override
	@Editable(order=700, description="Check this to enable proof build for this repository.")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled for this repository.")
	@Advanced
	public BzrProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(BzrProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

	public SourceViewSupport<BzrRevision> getSourceViewSupport() {
		return new WorkingDirLocator(new BzrSourceViewSupport(this));
	}
	
	protected boolean isQuietSince(Date date) {
		// An empty log counts as quiet. Otherwise the repository is quiet only when the newest
		// commit is strictly older than the date.
		Changeset c = getBazaar().tip(null);
		if (c==null) 
			return true;
		else {
			Date cdate = c.getDate();
			if (cdate == null)
				throw new ScmException("Failed parse Bazaar output, " +
					"please turn on configuration log level to debug and run again, and then send the log to support@vendor.example.");
			return cdate.before(date);
		}
	}	

	@Override
	protected void labelOnRevision(BzrRevision revision, String label, String comment) {
		getBazaar().tag(revision.toString(), label, comment);
	}
	 
	@Editable(order=1000, name="Checkout Url", description="Specify the repository url to checkout, for example:<ul>" 
			+ "<li>bzr+ssh://buildmachine/home/bzr/repository/myproject/trunk</li>" 
			+ "<li>http://buildmachine/repository/myproject/branches/2.0</li></ul>" 
			+ "<strong>NOTE:</strong> If you are using <b>https://</b> or <b>bzr+ssh://</b> schema, "
			+ "you should make sure that bzr server certificate has been accepted permanently by your build machine "
			+ "for the same user account the QuickBuild process is running as")
	@NotEmpty
	@ScriptApi("Get URL of the repository to checkout from.") 
	@Scriptable
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Combines the URL with the user name and password through BzrUrl. The descriptive flag
	 * selects toDescriptiveString() instead of toString().
	 */
	public String getActualUrl(boolean descriptive) {
		return getActualUrl(getUrl(), descriptive);
	}
	
	private String getActualUrl(String url, boolean descriptive) {
		BzrUrl burl = new BzrUrl(url, getUserName(), getPassword());
		
		if (descriptive)
			return burl.toDescriptiveString();
		else
			return burl.toString();
	}

	@Editable(order=1200, name="User name", description="Optionally specify the user who has "
			+ "permission to access the above url.")
	@ScriptApi("Get the user name used to login the remote repository.") 
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=1300, description="Specify password of the above user.<br>" +
			"<span class='bold red'>IMPORTANT:</span> For SSH based protocols (ssh, scp, sftp), specifying password here will " +
			"not work. Please use public key authentication without pass phrase instead to avoid hanging. Refer to http://wiki.vendor.example for details.")
	@Password
	@ScriptApi("Get password to access the repository. Null if not specified.") 
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@Editable(order=1400, name="Destination Path", description="Specify the destination path to which contents in the "
			+ "above url will be retrieved into. This path is relative to the running configuration's workspace. "
			+ "If left empty, the workspace directory itself will be used to put checked out contents.")
	@ScriptApi("Get destination path to put checked out files. Null if workspace directory is used.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Editable(order=1800, name="Revision Spec to Build", description="Optionally specify a "
			+ "revision spec to build against. For example: <i>revno:100</i>, <i>tag:1.0.0</i>. If not specified, "
			+ "the head revision of the above url will be checked out.")
	@ScriptApi("Get specified revision to build against. Null if build against head revision.")
	@Scriptable
	public String getBuildRevision() {
		return buildRevision;
	}

	public void setBuildRevision(String buildRevision) {
		this.buildRevision = buildRevision;
	}
	
	@Override
	public String toString() {
		// Produces "name (user@url)", leaving out "user@" when no user name is set; the password
		// is never included.
		StringBuffer sb = new StringBuffer();
		sb.append(getName()).append(" (");
		if (!StringUtils.isEmpty(getUserName()))
			sb.append(getUserName()).append("@");
		sb.append(getUrl());
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * The path in the plugin setting wins when it is set; otherwise the bare "bzr" command is
	 * used.
	 */
	String getBzrPath() {
		BzrPluginSetting setting = BzrPluginSetting.get();
		String path = setting.getBzrExePath();
		if (StringUtils.isEmpty(path))
			return "bzr";
		else
			return path;
	}

	/**
	 * Removes the obsolete pushUrl element.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Does nothing when the pushUrl element is absent.
		Element pushUrlElement = dom.getRootElement().element("pushUrl");
		if (pushUrlElement != null)
			pushUrlElement.detach();
	}	
	
	@ScriptApi("Get current Bazaar client version")
	public CliVersion getBzrVersion() {
		// The first call runs the client's version command; later calls reuse the cached result.
		if (bzrVersion==null)
			bzrVersion = getBazaar().getVersion();
		return bzrVersion;
	}
	
	public String format(String field, Map<String, Object> map) {
		// The field name is matched case-insensitively. A name that is not a FormatType constant
		// makes valueOf() throw, and other constants reach the default branch.
		FormatType t = FormatType.valueOf(field.toUpperCase());
		switch (t) {
		case CHANGEID:
			// A non-empty "additional" value takes precedence over "changeId".
			String revno = (String) map.get("additional");
			if (StringUtils.isEmpty(revno))
				return (String) map.get("changeId");
			else
				return revno;
		case EDITION:
			String edition = (String) map.get("additional");
			if (!StringUtils.isEmpty(edition))
				return edition;
			edition = (String) map.get("edition");
			// Only the text after the last '-' is kept, so "a-b-7" becomes "7". A value with no
			// '-', or with '-' only at position 0, is returned unchanged.
			int pos = edition.lastIndexOf('-');
			if (pos>0)
				edition = edition.substring(pos+1);
			return edition;
		default:
			throw new IllegalArgumentException("Unknown field: " + field);
		}

	}
	
}
