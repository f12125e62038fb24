/*
 * Holds the list of users chosen as members of a group. The list starts empty, not null, so a new
 * bean can be edited and read without a null check.
 */
package com.welremex.quickbuild.web.page.administration.group;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Members of the group edited on the group page.
 */
@Editable
public class MembershipEditBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<User> users = new ArrayList<>();

	@Editable(order=100, name="Members", description="Users belonging to the group.")
	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
	
}
