/*
 * Promotion condition that is satisfied when the current login user belongs to at least one
 * configured group. satisfied takes the user from Context and reloads it inside its own
 * persistence session to read its memberships. It then compares the collected group names against
 * the configured list. getAvailableGroups supplies the editor's choice list.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

import org.apache.commons.collections.CollectionUtils;

@Editable(name="If login user belongs to one of specified groups", order=47)
public class GroupPromoteCondition implements PromoteCondition {

	private static final long serialVersionUID = 1L;

	private List<String> groupNames = new ArrayList<>();

	@Editable(name="Groups")
	@Size(min=1, max=10000)
	@ChoiceProvider("getAvailableGroups")
	public List<String> getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(List<String> groupNames) {
		this.groupNames = groupNames;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableGroups() {
		return Quickbuild.getInstance(GroupManager.class).getGroupNames();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean satisfied(Promotion promotion) {
		List<String> belongGroups = new ArrayList<>();
		User user = Context.getUser();
		if (user != null) {
			// The user from Context is reloaded by id in a fresh session so its memberships can be
			// read. The finally block closes that session even when loading fails.
			SessionManager.openSession();
			try {
				user = UserManager.instance.load(user.getId());
				for (Membership membership: user.getMemberships())
					belongGroups.add(membership.getGroup().getName());
			} finally {
				SessionManager.closeSession();
			}
		} else {
			// With no login user, the request is treated as a member of a group named anonymous.
			// Listing that name therefore lets unauthenticated requests pass.
			belongGroups.add("anonymous");
		}
		// Returns true if any name appears in both lists. For example, memberships [dev, qa]
		// against configured [qa] give true, and an empty configured list gives false.
		return CollectionUtils.containsAny(belongGroups, getGroupNames());
	}

}
