package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultGroupManager;
import com.welremex.quickbuild.model.Group;

import java.util.List;

@ScriptApi("This interface provides group management functionalities.")
@ImplementedBy(DefaultGroupManager.class)
public interface GroupManager extends EntityManager<Group> {
	
	/**
	 * Resolved once, when the interface is initialized.
	 */
	GroupManager instance = Quickbuild.getInstance(GroupManager.class);
	
	/**
	 * Get group with specified name
	 * 
	 * @param name
	 * 			name to search for
	 * @return
	 * 			group with specified name, null if not found
	 */
	@ScriptApi("Get group by name. Null will be returned if not found.")
	Group get(String name);
	
	Group copyAsNew(Group group);
	
	@ScriptApi("Get list of group names in the system.")
	List<String> getGroupNames();

	/**
	 * Takes the previous name alongside the group, so a rename can be saved in one call.
	 */
	void save(Group group, String oldName);
	
	@ScriptApi("Get list of emails of group members")
	List<String> getMemberEmails(String groupName);
}
