package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * Makes a user (by id) a member of a group (by id).
 */
public class UserGroupRelationFacade implements Serializable {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	private Long user;

	public Long getUser() {
		return user;
	}

	public void setUser(Long user) {
		this.user = user;
	}

	private Long group;

	public Long getGroup() {
		return group;
	}

	public void setGroup(Long group) {
		this.group = group;
	}

}
