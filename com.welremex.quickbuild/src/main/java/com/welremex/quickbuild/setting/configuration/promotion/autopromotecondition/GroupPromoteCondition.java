/*
 * Meets the condition when the current user belongs to at least one of the chosen groups. The
 * group list is edited through a choice list filled from the group manager, and satisfied compares
 * it against the names of the groups the user is a member of. With no current user, the name
 * "anonymous" stands in as the only group, so choosing that name lets anonymous runs promote.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

import org.apache.commons.collections.CollectionUtils;

@Editable(name = "If login user belongs to one of specified groups", order=47)
public class GroupPromoteCondition implements AutoPromoteCondition {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list rather than null, so the membership check has a list to compare
	 * against before any groups are set.
	 */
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

	@Override
	public boolean satisfied(Promotion promotion) {
		List<String> belongGroups = new ArrayList<>();
		User user = Context.getUser();
		if (user != null) {
			// The user from the context is reloaded by id inside a fresh session so its
			// memberships can be read. The finally block closes the session even when loading
			// fails.
			SessionManager.openSession();
			try {
				user = UserManager.instance.load(user.getId());
				for (Membership membership: user.getMemberships())
					belongGroups.add(membership.getGroup().getName());
			} finally {
				SessionManager.closeSession();
			}
		} else {
			belongGroups.add("anonymous");
		}
		// True if any name appears in both lists; for example, user groups [dev, qa] against
		// chosen groups [qa] gives true.
		return CollectionUtils.containsAny(belongGroups, getGroupNames());
	}

}
