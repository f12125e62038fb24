/*
 * Holds a 1.x promotion target as a serializable bean: a display name, a configuration hierarchy
 * name, and a servlet URL with the user and password to reach it. All five are strings starting as
 * "", so an unset URL reads as empty text, not null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A configuration, local or on another server, that builds are promoted to.
 */
public class PromoteDestinationFacade implements Serializable {

	private String displayName = "";

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private String configurationHierarchyName = "";

	public String getConfigurationHierarchyName() {
		return configurationHierarchyName;
	}

	public void setConfigurationHierarchyName(String configurationHierarchyName) {
		this.configurationHierarchyName = configurationHierarchyName;
	}

	/**
	 * Starts empty; nothing in this bean checks or parses the URL.
	 */
	private String servletUrl = "";

	public String getServletUrl() {
		return servletUrl;
	}

	public void setServletUrl(String servletUrl) {
		this.servletUrl = servletUrl;
	}

	private String user = "";

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	private String password = "";

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
