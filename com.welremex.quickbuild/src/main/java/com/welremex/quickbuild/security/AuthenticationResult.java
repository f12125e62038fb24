package com.welremex.quickbuild.security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.welremex.quickbuild.validation.validator.NameValidator;

/**
 * What an {@link Authenticator} reports of a user it authenticated.
 */
public class AuthenticationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fullName;
	
	private String email;
	
	private Set<String> groupNames = new LinkedHashSet<String>();

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Never null; empty if the authenticator reports no group.
	 */
	public Set<String> getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(Set<String> groupNames) {
		this.groupNames = groupNames;
	}
	
	/**
	 * Corrects the reported group names into valid QuickBuild names, as is done for user names. 
	 */
	public void correctGroupNames() {
		Set<String> correctedNames = new LinkedHashSet<String>();
		if (groupNames != null) {
			for (String groupName: groupNames) {
				if (groupName != null)
					correctedNames.add(NameValidator.correct(groupName));
			}
		}
		groupNames = correctedNames;
	}
	
}
