/*
 * Persistent, cached user group holding a name, a description, a set of permission flags, its
 * memberships, authorizations and dashboard shares, and plugin settings kept as versioned
 * documents under string keys. Two reserved names, given by the constants, carry special meaning
 * that the name's editor text describes. Every flag is a plain stored value with a getter and a
 * setter. REST, grid and queue access default to true, and all other flags default to false.
 * Equality and hash code depend on the name alone, which is also the unique column.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.migration.VersionedDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.NotEmpty;

@SuppressWarnings("serial")
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
public class Group extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reserved group name. It is referenced in the name property's editor description and in its
	 * expression choices.
	 */
	public static final String ANONYMOUS_NAME = "anonymous";
	
	/**
	 * Second reserved group name, used in the same two places as ANONYMOUS_NAME.
	 */
	public static final String REGISTER_NAME = "register";
	
	/**
	 * Inverse side owned by Membership's group field. Like the other two collections, it is filled
	 * in lazily by its getter when it is null.
	 */
	@OneToMany(mappedBy="group")
	private Collection<Membership> memberships;
	
	@OneToMany(mappedBy="group")
	private Collection<Authorization> authorizations;
	
	@OneToMany(mappedBy="group")
	private Collection<GroupShare> shares;

	/**
	 * Unique and non-null in the table. equals and hashCode use only this value, so renaming a
	 * group that sits in a hash-based collection changes its bucket.
	 */
	@Column(unique=true, nullable=false)
	private String name;

	@Column(length=1024)
	private String description;
	
	/**
	 * Stored as is. Nothing in this class overrides the other flags when this one is true, so any
	 * admin precedence has to come from the code that reads these flags.
	 */
	private boolean admin;
	
	/**
	 * Defaults to true, as do gridAccessAllowed and queueAccessAllowed, so a newly created group
	 * has these three accesses until they are turned off.
	 */
	private boolean restAccessAllowed = true;
	
	private boolean gridAccessAllowed = true;

	private boolean queueAccessAllowed = true;
	
	/**
	 * The column name is fixed explicitly, so renaming the Java field keeps the mapping. Changing
	 * the string instead would point the mapping away from the existing column data, and the same
	 * holds for every QB_ column below.
	 */
	@Column(name="QB_MANAGE_BLD_GRID")
	private boolean canManageBuildGrid;
	
	@Column(name="QB_NODE_ATTR_ALLOW")
	private boolean nodeAttributesAllowed;
	
	@Column(name="QB_EDIT_NODE_ATTR")
	private boolean canEditNodeAttributes;
	
	/**
	 * Like the flags that follow without an explicit column, this one maps to a column derived
	 * from the field name, so renaming the field changes the mapped column.
	 */
	private boolean systemLogAllowed;

	private boolean expandAllAllowed;

	private boolean agentAllowed;
	
	private boolean scriptAllowed;
	
	@Column(name="QB_SHARE_DASHBOARD")
	private boolean shareDashboardAllowed;
	
	private boolean viewAlertsAllowed;
	
	private boolean resolveAlertsAllowed;
	
	@Column(name="QB_DOWNLOAD_AGENT")
	private boolean canDownloadBuildAgent;
	
	private boolean forceHttps;
	
	/**
	 * Each entry maps a string key to a serialized settings document. The column is non-null, so
	 * the map starts out empty rather than null.
	 */
	@Column(nullable=false, length=65535)
	@Lob
	private HashMap<String, VersionedDocument> pluginSettingDOMs = new HashMap<String, VersionedDocument>();
	
	/**
	 * The description text is built from the two constants, so it stays in step if their values
	 * change.
	 */
	@Editable(order=100, description="Specify name of this group. The following names have special meaning:<br>" 
			+ "<b>" + Group.ANONYMOUS_NAME + ":</b> A group with this name enables anonymous access " 
			+ "to the system and the anonymous users will be authorized with permissions of this group.<br>" 
			+ "<b>" + Group.REGISTER_NAME + ":</b> A group with this name enables self-register of user " 
			+ "accounts and the self-registered users will be members of this group.")
	@NotEmpty
	@Name
	@Expressions({"anonymous group", ANONYMOUS_NAME, "self-register group", REGISTER_NAME})
	@ScriptApi("Get name of the group.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=105)
	@Multiline
	@ScriptApi("Get description of the group.")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The getter returns the raw flag; the admin precedence described in the editor text is not
	 * applied here.
	 */
	@Editable(order=110, name="Is Admin Group?", description="Check this to make an admin group. Users in " 
			+ "the admin group will have administrator rights. Other permission " 
			+ "settings will be ignored for an admin group.")
	@ScriptApi("Whether or not this is an administrative group.")
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	@Editable(order=112, name="RESTful API Accessible?", description="Check this to allow RESTful API access.")
	@ScriptApi("Whether or not this group is allowed to access RESTful API.")
	public boolean isRestAccessAllowed() {
		return restAccessAllowed;
	}

	public void setRestAccessAllowed(boolean restAccessAllowed) {
		this.restAccessAllowed = restAccessAllowed;
	}
	
	@Editable(order=113, name="Can View Queue Page?", description="Check this to allow to view queue page.")
	@ScriptApi("Whether or not this group is allowed to view queue page.")
	public boolean isQueueAccessAllowed() {
		return queueAccessAllowed;
	}

	public void setQueueAccessAllowed(boolean queueAccessAllowed) {
		this.queueAccessAllowed = queueAccessAllowed;
	}

	@Editable(order=114, name="Can View Grid Page?", description="Check this to allow to view grid page.")
	@ScriptApi("Whether or not this group is allowed to view grid page.")
	public boolean isGridAccessAllowed() {
		return gridAccessAllowed;
	}

	public void setGridAccessAllowed(boolean gridAccessAllowed) {
		this.gridAccessAllowed = gridAccessAllowed;
	}
	
	/**
	 * The same flag also governs grid resources, agent authorization and cloud profiles, according
	 * to the editor description.
	 */
	@Editable(order=115, name="Can Manage Build Grid?", description="Check this to allow to manage build grid, including grid resource definition, " 
			+ "build agent authorization and cloud profile definition")
	@ScriptApi("Whether or not this group is allowed to manage grid nodes")
	public boolean isCanManageBuildGrid() {
		return canManageBuildGrid;
	}

	public void setCanManageBuildGrid(boolean canManageBuildGrid) {
		this.canManageBuildGrid = canManageBuildGrid;
	}

	@Editable(order=116, name="Node Attributes Accessible?", description="Check this to allow access of system and " 
			+ "user attributes of all grid nodes.")
	@ScriptApi("Whether or not this group is allowed to access grid node attributes.")
	public boolean isNodeAttributesAllowed() {
		return nodeAttributesAllowed;
	}

	public void setNodeAttributesAllowed(boolean nodeAttributesAllowed) {
		this.nodeAttributesAllowed = nodeAttributesAllowed;
	}

	@Editable(order=117, name="Can Edit Node Attributes?", description="Check this to allow user to modify node attribute of all grid nodes.")
	@ScriptApi("Whether or not this group is allowed to modify node attributes.")
	public boolean isCanEditNodeAttributes() {
		return canEditNodeAttributes;
	}

	public void setCanEditNodeAttributes(boolean canEditNodeAttributes) {
		this.canEditNodeAttributes = canEditNodeAttributes;
	}

	@Editable(order=118, name="System Log Accessible?", description="Check this to allow access of system log of grid nodes (ie. server log " 
			+ "and various agent log). System log access will be of great help if error occurs while running a configuration.")
	@ScriptApi("Whether or not this group is allowed to access system log.")
	public boolean isSystemLogAllowed() {
		return systemLogAllowed;
	}

	public void setSystemLogAllowed(boolean systemLogAllowed) {
		this.systemLogAllowed = systemLogAllowed;
	}
	
	@Editable(order=119, name="Expand All Allowed?", description="Check this to allow to expand all configurations from dashboard. This " 
			+ "is designed as a privileged action since this action might consume a lot of server CPU cycles " 
			+ "when there are many configurations.")
	@ScriptApi("Whether or not this group is allowed to expand all configurations.")
	public boolean isExpandAllAllowed() {
		return expandAllAllowed;
	}

	public void setExpandAllAllowed(boolean expandAllAllowed) {
		this.expandAllAllowed = expandAllAllowed;
	}

	/**
	 * Returns the stored value even for an admin group. The exception for admins stated in the
	 * description has to be applied by the caller.
	 */
	@Editable(order=120, name="User Agent Allowed?", description="If this option is checked, all users in " 
			+ "this group will be allowed to connect their user agents to this server." 
			+ "<br><strong>NOTE:</strong> this option will be ignored for admin groups, " 
			+ "which are always allowed to connect their agents to the server.")
	@ScriptApi("Whether or not this group is allowed to run user agents.")
	public boolean isAgentAllowed() {
		return agentAllowed;
	}

	public void setAgentAllowed(boolean agentAllowed) {
		this.agentAllowed = agentAllowed;
	}

	/**
	 * As with agentAllowed, the stored value is returned unchanged for admin groups.
	 */
	@Editable(order=130, name="Script Allowed?", description="If this option is checked, the group will " 
			+ "be able to create scripts in gadget title and user email so that it can be evaluated by the system." 
			+ "<br><strong>NOTE:</strong> this option will be ignored for admin groups, " 
			+ "which are always allowed to create scripts.")
	@ScriptApi("Whether or not this group is allowed to create scripts.")
	public boolean isScriptAllowed() {
		return scriptAllowed;
	}

	public void setScriptAllowed(boolean scriptAllowed) {
		this.scriptAllowed = scriptAllowed;
	}

	/**
	 * Unlike most flags above, this getter and the ones after it carry no ScriptApi text of their
	 * own.
	 */
	@Editable(order=135, name="Share Dashboard Allowed?", description="If this option is checked, user belonging to this group will be able to "
			+ "share dashboards to other users or groups")
	public boolean isShareDashboardAllowed() {
		return shareDashboardAllowed;
	}

	public void setShareDashboardAllowed(boolean shareDashboardAllowed) {
		this.shareDashboardAllowed = shareDashboardAllowed;
	}

	@Editable(order=137, name="Allow to View Alerts?", description="Whether or not to allow users in this group to view system alerts.")
	public boolean isViewAlertsAllowed() {
		return viewAlertsAllowed;
	}

	public void setViewAlertsAllowed(boolean viewAlertsAllowed) {
		this.viewAlertsAllowed = viewAlertsAllowed;
	}

	@Editable(order=138, name="Allow to Resolve Alerts?", description="Whether or not to allow users in this group to resolve system alerts.")
	public boolean isResolveAlertsAllowed() {
		return resolveAlertsAllowed;
	}

	public void setResolveAlertsAllowed(boolean resolveAlertsAllowed) {
		this.resolveAlertsAllowed = resolveAlertsAllowed;
	}

	@Editable(order=140, name="Force Https?", description="Whether or not to force https connection for this group if " +
			"<a href=\"$docroot/Protect+QuickBuild+using+SSL\">SSL is enabled on the server</a>.")
	public boolean isForceHttps() {
		return forceHttps;
	}

	public void setForceHttps(boolean forceHttps) {
		this.forceHttps = forceHttps;
	}

	@Editable(order=150, name="Can Download Build Agent?", description="Whether or not this group is allowed to download build agent")
	public boolean isCanDownloadBuildAgent() {
		return canDownloadBuildAgent;
	}

	public void setCanDownloadBuildAgent(boolean canDownloadBuildAgent) {
		this.canDownloadBuildAgent = canDownloadBuildAgent;
	}

	/**
	 * Never returns null. The new empty list is stored in the field, so additions made through the
	 * returned collection are kept on this instance.
	 */
	public Collection<Membership> getMemberships() {
		if (memberships == null)
			memberships = new ArrayList<>();
		return memberships;
	}

	public void setMemberships(Collection<Membership> memberships) {
		this.memberships = memberships;
	}

	/**
	 * Same lazy empty-list rule as getMemberships.
	 */
	public Collection<GroupShare> getShares() {
		if (shares == null)
			shares = new ArrayList<>();
		return shares;
	}

	public void setShares(Collection<GroupShare> shares) {
		this.shares = shares;
	}

	/**
	 * Same lazy empty-list rule as getMemberships.
	 */
	public Collection<Authorization> getAuthorizations() {
		if (authorizations == null)
			authorizations = new ArrayList<>();
		return authorizations;
	}

	public void setAuthorizations(Collection<Authorization> authorizations) {
		this.authorizations = authorizations;
	}
	
	/**
	 * Returns the live map held by this group, so changes to it alter the group directly.
	 */
	public HashMap<String, VersionedDocument> getPluginSettingDOMs() {
		return pluginSettingDOMs;
	}

	public void setPluginSettingDOMs(HashMap<String, VersionedDocument> pluginSettingDOMs) {
		this.pluginSettingDOMs = pluginSettingDOMs;
	}

	@Override
	public boolean equals(final Object other) {
		// A null argument fails the instanceof test and returns false before the identity check is
		// reached.
		if (!(other instanceof Group))
			return false;
		if (this == other)
			return true;
		Group otherGroup = (Group) other;
		// Compares names only. Two groups with null names compare equal.
		return new EqualsBuilder().append(getName(), otherGroup.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same seeds and the same single field as CloudProfile. Equal groups always hash
		// alike.
		return new HashCodeBuilder(17, 37).append(getName()).toHashCode();
	}
}
