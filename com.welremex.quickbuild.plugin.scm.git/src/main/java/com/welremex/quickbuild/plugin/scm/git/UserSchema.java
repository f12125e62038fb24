/*
 * Enumerates six ways a changeset owner is chosen, each paired with the display name stored in
 * configuration. fromDisplayName maps stored text back with an exact, case-sensitive match and
 * throws on empty or unknown text, and useAuthor splits the constants into author-based and
 * committer-based ones.
 */
package com.welremex.quickbuild.plugin.scm.git;

import org.apache.commons.lang.StringUtils;

public enum UserSchema {
	
	AuthorName("Author Name"), 
	
	AuthorEmail("Author Email"), 
	
	CommitterName("Committer Name"), 
	
	CommitterEmail("Committer Email"), 
	
	AuthorNameAndEmail("Author Name and Email"), 
	
	CommitterNameAndEmail("Committer Name and Email");
	
	private final String displayName;
	
	private UserSchema(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public static UserSchema fromDisplayName(String value) {
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("User schema can't be null");
		}
		for (UserSchema each:UserSchema.values()) {
			if (each.getDisplayName().equals(value)) {
				return each;
			}
		}
		throw new IllegalArgumentException("Unknown user schema " + value);
	}
	
	public static boolean useAuthor(UserSchema schema) {
		// Exactly the three author-based constants give true; committer constants and null give
		// false.
		if (schema == AuthorName || schema == AuthorEmail || schema == AuthorNameAndEmail) {
			return true;
		} else {
			return false;
		}
	}
}
