/*
 * Serializable bean for a user record: a numeric id, login name, full name, email, password, an
 * authenticator reference and three messenger accounts. The two Long fields start as null while
 * each string starts empty, so on a fresh instance only id and authenticator can be null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A user of 1.x. authenticator holds the id of the authenticator facade, or null for a local user.
 */
public class UserFacade implements Serializable {

	/**
	 * A boxed Long, so null tells an unassigned id apart from any number, zero included.
	 */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String fullName = "";

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	private String email = "";

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Stored as given; this bean neither hashes nor checks it.
	 */
	private String password = "";

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Holds an id rather than an object, so turning it into the authenticator is up to the caller.
	 */
	private Long authenticator;

	public Long getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(Long authenticator) {
		this.authenticator = authenticator;
	}

	private String msnAccount = "";

	public String getMsnAccount() {
		return msnAccount;
	}

	public void setMsnAccount(String msnAccount) {
		this.msnAccount = msnAccount;
	}

	private String gmailAccount = "";

	public String getGmailAccount() {
		return gmailAccount;
	}

	public void setGmailAccount(String gmailAccount) {
		this.gmailAccount = gmailAccount;
	}

	private String jabberAccount = "";

	public String getJabberAccount() {
		return jabberAccount;
	}

	public void setJabberAccount(String jabberAccount) {
		this.jabberAccount = jabberAccount;
	}

}
