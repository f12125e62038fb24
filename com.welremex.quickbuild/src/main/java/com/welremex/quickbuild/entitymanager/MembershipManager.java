/*
 * Keeps the Membership records that link users to groups. Assignment works from either side,
 * replacing a user's whole group set or a group's whole user set, and can send email notice. The
 * links of one group can be read back as a collection.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultMembershipManager;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;

import java.util.Collection;

@ImplementedBy(DefaultMembershipManager.class)
public interface MembershipManager extends EntityManager<Membership> {

	MembershipManager instance = Quickbuild.getInstance(MembershipManager.class);
	
	@ScriptApi("Assign specified user to specified groups. Existing assigned groups of the user "
			+ "will be removed.")
	void assign(User user, Collection<Group> groups, boolean notifyByEmail);
	
	@ScriptApi("Assign specified group to specified users. Existing assigned users of the group "
			+ "will be removed.")
	void assign(Group group, Collection<User> users, boolean notifyByEmail);
	
	Collection<Membership> getMemberships(Group group);

}
