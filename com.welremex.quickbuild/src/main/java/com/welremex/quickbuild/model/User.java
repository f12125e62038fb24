/*
 * Persistent, cached user account entity holding the unique login name, password, full name,
 * email, authenticator name, search preference and last login time. Per-plugin setting documents
 * and favorite dashboard ids are stored as serialized LOBs. The mapped collections are inverse
 * sides owned by the related entities; their getters replace null with an empty list and return
 * the live field. Equality and hashing use the login name only, and the root account is the one
 * whose id is 1.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.security.Authenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Represents a user account in the system.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
public class User extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	public enum SearchFor {
		CONFIGURATIONS, BUILDS
	}
	
	/**
	 * The id isRoot compares against.
	 */
	public static final Long ROOT_ID = 1L;

	/**
	 * The relation is owned by Membership.user, so adding to this collection alone is not written
	 * to the database.
	 */
	@OneToMany(mappedBy="user")
	private Collection<Membership> memberships;
	
	@OneToMany(mappedBy="user")
	private Collection<Dashboard> dashboards;
	
	@OneToMany(mappedBy="user")
	private Collection<UserShare> shares;
	
	/**
	 * Declared as ArrayList, which is Serializable, because the whole list is written into one LOB
	 * column; it stays null until getFavoriteDashboardIds first runs.
	 */
	@Column(length=16384)
	@Lob
	private ArrayList<Long> favoriteDashboardIds;
	
	/**
	 * Unique, non-null, and the only field used by equals and hashCode.
	 */
	@Column(unique = true, nullable = false)
	private String name;

	private String fullName;

	private String email;
	
	private String authenticator;

	private SearchFor searchFor;
	
	/**
	 * Starts at the time the object is created, so the non-null column has a value before any
	 * login.
	 */
	@Type(type = "com.welremex.quickbuild.persistence.DateType")
	@Column(nullable = false)
	private Date lastLogin = new Date();

	@Column(nullable = false)
	private String password;
	
	/**
	 * Starts as an empty map so a new user meets the non-null column; it is written as one
	 * serialized value.
	 */
	@Column(nullable=false, length=65535)
	@Lob
	private HashMap<String, VersionedDocument> pluginSettingDOMs = new HashMap<>();
	
	@OneToMany(mappedBy="requester")
	private Collection<Build> requestedBuilds;
	
	@OneToMany(mappedBy="canceller")
	private Collection<Build> cancelledBuilds;
	
	/**
	 * Full cascade plus orphan removal: saving the user saves its subscriptions, and removing one
	 * from this collection deletes it.
	 */
	@OneToMany(mappedBy="user", cascade=CascadeType.ALL, orphanRemoval=true)
	private Collection<Subscription> subscriptions;

	/**
	 * These three collections cascade only removal: deleting the user deletes them, but saving the
	 * user does not save new ones.
	 */
	@OneToMany(mappedBy="user", cascade=CascadeType.REMOVE)
	private Collection<BuildOption> buildOptions;
	
	@OneToMany(mappedBy="user", cascade=CascadeType.REMOVE)
	private Collection<PromoteOption> promoteOptions;
	
	@OneToMany(mappedBy="user", cascade=CascadeType.REMOVE)
	private Collection<Alarm> alarms;
	
	/**
	 * @return
	 * 			name of the user
	 */
	@Editable(order=100, name="Login Name")
	@NotEmpty
	@Name
	@ScriptApi("Get name of the user.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=150, name="Login Password")
	@Password(confirmative=true)
	@NotEmpty
	@ScriptApi("Get password of the user.")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return
	 * 			full name associated with the user
	 */
	@Editable(order=200)
	@ScriptApi("Get full name of the user. <em>null</em> will be returned if full name is not specified.")
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * @return
	 * 			Email address of the user
	 */
	@Editable(order=300)
	@Email
	@ScriptApi("Get Email of the user. <em>null</em> will be returned if Email is not specified.")
	@Scriptable
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The offered values come from getAuthenticatorChoices.
	 */
	@Editable(order=400, 
			description = "Optionally specify the authenticator used for this user.")
	@ChoiceProvider("getAuthenticatorChoices")
	public String getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}
	
	/**
	 * Whether the user searches for configurations or builds; defaults to configurations.
	 */
	public SearchFor getSearchFor() {
		// Writes the default back into the field, so after the first call the entity itself holds
		// CONFIGURATIONS.
		if (searchFor == null)
			searchFor = SearchFor.CONFIGURATIONS;
		return searchFor;
	}

	public void setSearchFor(SearchFor searchFor) {
		this.searchFor = searchFor;
	}

	@SuppressWarnings("unused")
	private static List<String> getAuthenticatorChoices() {
		List<String> authenticatorNames = new ArrayList<>();
		SettingManager settingManager = Quickbuild.getInstance(SettingManager.class);
		// Collects authenticator names in the order the security setting returns them.
		for (Authenticator authenticator: settingManager.getSecuritySetting().getAuthenticators(false))
			authenticatorNames.add(authenticator.getName());
		return authenticatorNames;
	}
	
	public HashMap<String, VersionedDocument> getPluginSettingDOMs() {
		return pluginSettingDOMs;
	}

	public void setPluginSettingDOMs(HashMap<String, VersionedDocument> pluginSettingDOMs) {
		this.pluginSettingDOMs = pluginSettingDOMs;
	}

	@ScriptApi("Get memberships of an user")
	public Collection<Membership> getMemberships() {
		// Lazily creates an empty list so callers never see null.
		if (memberships==null)
			memberships = new ArrayList<>();
		return memberships;
	}

	public void setMemberships(Collection<Membership> memberships) {
		this.memberships = memberships;
	}

	public Collection<Dashboard> getDashboards() {
		if (dashboards==null)
			dashboards = new ArrayList<>();
		return dashboards;
	}

	public void setDashboards(Collection<Dashboard> dashboards) {
		this.dashboards = dashboards;
	}

	public Collection<UserShare> getShares() {
		if (shares==null)
			shares = new ArrayList<>();
		return shares;
	}

	public void setShares(Collection<UserShare> shares) {
		this.shares = shares;
	}

	public Collection<Build> getRequestedBuilds() {
		if (requestedBuilds==null)
			requestedBuilds = new ArrayList<>();
		return requestedBuilds;
	}

	public void setBuilds(Collection<Build> builds) {
		this.requestedBuilds = builds;
	}

	public Collection<Build> getCancelledBuilds() {
		if (cancelledBuilds==null)
			cancelledBuilds = new ArrayList<>();
		return cancelledBuilds;
	}

	public void setCancelledBuilds(Collection<Build> cancelledBuilds) {
		this.cancelledBuilds = cancelledBuilds;
	}

	@Editable(order=500)
	public Collection<Subscription> getSubscriptions() {
		if (subscriptions==null)
			subscriptions = new ArrayList<>();
		return subscriptions;
	}

	public void setSubscriptions(Collection<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public Collection<BuildOption> getBuildOptions() {
		if (buildOptions==null)
			buildOptions = new ArrayList<>();
		return buildOptions;
	}

	public void setBuildOptions(Collection<BuildOption> buildOptions) {
		this.buildOptions = buildOptions;
	}

	public Collection<PromoteOption> getPromoteOptions() {
		if (promoteOptions==null)
			promoteOptions = new ArrayList<>();
		return promoteOptions;
	}

	public void setPromoteOptions(Collection<PromoteOption> promoteOptions) {
		this.promoteOptions = promoteOptions;
	}

	public Collection<Alarm> getAlarms() {
		if (alarms==null)
			alarms = new ArrayList<>();
		return alarms;
	}

	public void setAlarms(Collection<Alarm> alarms) {
		this.alarms = alarms;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	@Override
	public boolean equals(Object other) {
		// The identity check comes first; after that only login names are compared, so two loaded
		// copies of the same account are equal.
		if (this == other)
			return true;
		if (!(other instanceof User))
			return false;
		User otherUser = (User) other;
		return new EqualsBuilder()
				.append(getName(), otherUser.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(getName()).toHashCode();
	}

	@ScriptApi("Whether or not this is the root user.")
	public boolean isRoot() {
		// Long.equals compares values, so this works for any boxed id and is true only for id 1.
		return getId().equals(ROOT_ID);
	}

	public Set<String> getGroupNames() {
		// A set, so two memberships in groups with the same name yield one entry.
		Set<String> groupNames = new HashSet<>();
		for (Membership membership:getMemberships()) 
			groupNames.add(membership.getGroup().getName());
		return groupNames;
	}

	@ScriptApi("Get display name of the user. Display name will be the same as full name "
			+ "if full name is specified; otherwise, the login name will be used.")
	public String getDisplayName() {
		// Only null falls back: full name "Jane Roe" is returned as it is, null gives the login
		// name, and an empty string is returned unchanged.
		if (getFullName() != null)
			return getFullName();
		else
			return getName();
	}
	
	public Dashboard getDashboard(String name) {
		// Linear scan that returns the first dashboard with an exactly matching name, or null if
		// there is none or the name is null.
		for (Dashboard dashboard: getDashboards()) {
			if (dashboard.getName().equals(name))
				return dashboard;
		}
		return null;
	}

	public List<Long> getFavoriteDashboardIds() {
		// Creates the list on first use and returns the field itself, so callers add or remove ids
		// directly on it.
		if (favoriteDashboardIds == null)
			favoriteDashboardIds = new ArrayList<>();
		return favoriteDashboardIds;
	}
	
	/**
	 * Uses the login name, not the display name, and "anonymous" when the user is null.
	 */
	public static String asString(@Nullable User user) {
		if (user != null)
			return user.getName();
		else
			return "anonymous";
	}
	
}
