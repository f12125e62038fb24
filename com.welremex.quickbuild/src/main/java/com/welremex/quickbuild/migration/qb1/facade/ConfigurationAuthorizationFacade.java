package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * Grants a group a permission ("Admin", "Build" or "View") on a configuration; both are given by id.
 */
public class ConfigurationAuthorizationFacade implements Serializable {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	private Long configuration;

	public Long getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Long configuration) {
		this.configuration = configuration;
	}

	private Long group;

	public Long getGroup() {
		return group;
	}

	public void setGroup(Long group) {
		this.group = group;
	}

	private String permission = "";

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

}
