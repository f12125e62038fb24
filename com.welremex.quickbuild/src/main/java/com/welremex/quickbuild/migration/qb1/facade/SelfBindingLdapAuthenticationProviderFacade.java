/*
 * Serializable bean holding LDAP login settings: a server URL, a referral flag, a user DN pattern,
 * attribute names for user and group details, and the group search base, scope and filter. It has
 * only getter/setter pairs and does no validation. Strings start empty except the search scope,
 * and the flag starts false.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class SelfBindingLdapAuthenticationProviderFacade implements Serializable {

	private String ldapUrl = "";
	public String getLdapUrl(){ return ldapUrl; }	
	public void setLdapUrl(String p){ ldapUrl = p; }
	
	private boolean followReferrals;
	public boolean isFollowReferrals(){ return followReferrals; }	
	public void setFollowReferrals(boolean p){ followReferrals = p; }
	
	/**
	 * Stored exactly as given; nothing here checks the pattern's syntax or placeholders.
	 */
	private String userDNPattern = "";
	public String getUserDNPattern(){ return userDNPattern; }	
	public void setUserDNPattern(String p){ userDNPattern = p; }
	
	private String userFullNameAttribute = "";
	public String getUserFullNameAttribute(){ return userFullNameAttribute; }	
	public void setUserFullNameAttribute(String p){ userFullNameAttribute = p; }
	
	private String userEmailAttribute = "";
	public String getUserEmailAttribute(){ return userEmailAttribute; }	
	public void setUserEmailAttribute(String p){ userEmailAttribute = p; }
	
	private String groupNameAttribute = "";
	public String getGroupNameAttribute(){ return groupNameAttribute; }	
	public void setGroupNameAttribute(String p){ groupNameAttribute = p; }
	
	private String userGroupsAttribute = "";
	public String getUserGroupsAttribute(){ return userGroupsAttribute; }	
	public void setUserGroupsAttribute(String p){ userGroupsAttribute = p; }
	
	private String groupSearchBase = "";
	public String getGroupSearchBase(){ return groupSearchBase; }	
	public void setGroupSearchBase(String p){ groupSearchBase = p; }
	
	/**
	 * Unlike the other strings, this field starts as null, so readers must handle null until a
	 * value is set.
	 */
	private String groupSearchScope;
	public String getGroupSearchScope(){ return groupSearchScope; }	
	public void setGroupSearchScope(String p){ groupSearchScope = p; }
	
	/**
	 * Kept as free text; nothing here parses the filter or checks that it matches the search base
	 * or scope.
	 */
	private String groupSearchFilter = "";
	public String getGroupSearchFilter(){ return groupSearchFilter; }	
	public void setGroupSearchFilter(String p){ groupSearchFilter = p; }
	
}
