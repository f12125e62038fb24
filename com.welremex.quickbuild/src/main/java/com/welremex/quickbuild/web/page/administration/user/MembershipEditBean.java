/*
 * Holds the list of groups a user is placed in. The list starts empty, not null, so a new bean is
 * usable at once without first calling setGroups.
 */
package com.welremex.quickbuild.web.page.administration.user;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups of the user edited on the user page.
 */
@Editable
public class MembershipEditBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Group> groups = new ArrayList<>();

	@Editable(order=100, name="Belonging Groups", description="Groups the user belongs to.")
	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

}
