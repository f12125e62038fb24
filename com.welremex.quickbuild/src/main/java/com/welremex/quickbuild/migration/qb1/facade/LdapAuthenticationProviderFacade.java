/*
 * Holds the settings of an LDAP authentication provider in a serializable bean made only of getter
 * and setter pairs, with no logic beyond storing and returning each value. Most string fields
 * start as the empty string, so a fresh instance returns "" for them instead of null. The two
 * scope fields and the boolean have no initializer and start at their Java defaults, null and
 * false. No setter checks its argument, so null or any other value is stored as given.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * Each accessor reads or writes its field directly, so a value that is set comes back unchanged,
 * with no trimming, parsing or validation in between.
 */
public class LdapAuthenticationProviderFacade implements Serializable {

	
	private String ldapUrl = "";	
	public String getLdapUrl(){ 
		return this.ldapUrl; 
	} 
	public void setLdapUrl(String ldapUrl){ 
		this.ldapUrl = ldapUrl; 
	}
	
	
	/**
	 * Has no initializer, so it stays false until the setter is called.
	 */
	private boolean followReferrals;	
	public boolean isFollowReferrals(){ 
		return this.followReferrals; 
	} 
	public void setFollowReferrals(boolean followReferrals){ 
		this.followReferrals = followReferrals; 
	}
	
	
	private String bindUser = "";	
	public String getBindUser(){ 
		return this.bindUser; 
	} 
	public void setBindUser(String bindUser){ 
		this.bindUser = bindUser; 
	}
	
	
	/**
	 * Stored as plain text exactly as given; the getter returns the same string that was set.
	 */
	private String bindPassword = "";	
	public String getBindPassword(){ 
		return this.bindPassword; 
	} 
	public void setBindPassword(String bindPassword){ 
		this.bindPassword = bindPassword; 
	}
	
	
	private String userSearchBase = "";	
	public String getUserSearchBase(){ 
		return this.userSearchBase; 
	} 
	public void setUserSearchBase(String userSearchBase){ 
		this.userSearchBase = userSearchBase; 
	}
	
	
	/**
	 * Unlike the neighbouring string fields this one has no empty-string initializer, so it reads
	 * as null until set, and callers must handle null here.
	 */
	private String userSearchScope;	
	public String getUserSearchScope(){ 
		return this.userSearchScope; 
	} 
	public void setUserSearchScope(String userSearchScope){ 
		this.userSearchScope = userSearchScope; 
	}
	
	
	private String userSearchFilter = "";	
	public String getUserSearchFilter(){ 
		return this.userSearchFilter; 
	} 
	public void setUserSearchFilter(String userSearchFilter){ 
		this.userSearchFilter = userSearchFilter; 
	}
	
	
	private String userFullNameAttribute = "";	
	public String getUserFullNameAttribute(){ 
		return this.userFullNameAttribute; 
	} 
	public void setUserFullNameAttribute(String userFullNameAttribute){ 
		this.userFullNameAttribute = userFullNameAttribute; 
	}
	
	
	private String userEmailAttribute = "";	
	public String getUserEmailAttribute(){ 
		return this.userEmailAttribute; 
	} 
	public void setUserEmailAttribute(String userEmailAttribute){ 
		this.userEmailAttribute = userEmailAttribute; 
	}
	
	
	private String groupNameAttribute = "";	
	public String getGroupNameAttribute(){ 
		return this.groupNameAttribute; 
	} 
	public void setGroupNameAttribute(String groupNameAttribute){ 
		this.groupNameAttribute = groupNameAttribute; 
	}
	
	
	private String userGroupsAttribute = "";	
	public String getUserGroupsAttribute(){ 
		return this.userGroupsAttribute; 
	} 
	public void setUserGroupsAttribute(String userGroupsAttribute){ 
		this.userGroupsAttribute = userGroupsAttribute; 
	}
	
	
	private String groupSearchBase = "";	
	public String getGroupSearchBase(){ 
		return this.groupSearchBase; 
	} 
	public void setGroupSearchBase(String groupSearchBase){ 
		this.groupSearchBase = groupSearchBase; 
	}
	
	
	/**
	 * Like the user search scope, this starts as null rather than "", which differs from the base
	 * and filter fields around it.
	 */
	private String groupSearchScope;	
	public String getGroupSearchScope(){ 
		return this.groupSearchScope; 
	} 
	public void setGroupSearchScope(String groupSearchScope){ 
		this.groupSearchScope = groupSearchScope; 
	}
	
	
	private String groupSearchFilter = "";	
	public String getGroupSearchFilter(){ 
		return this.groupSearchFilter; 
	} 
	public void setGroupSearchFilter(String groupSearchFilter){ 
		this.groupSearchFilter = groupSearchFilter; 
	}
}
