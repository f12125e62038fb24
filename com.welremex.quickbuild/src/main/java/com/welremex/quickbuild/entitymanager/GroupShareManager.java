/*
 * Declares the operations for recording which groups a dashboard is shared with, on top of the
 * generic EntityManager operations for GroupShare records. Guice binds it to
 * DefaultGroupShareManager by default.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultGroupShareManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;

import java.util.Collection;

import javax.annotation.Nullable;

@ScriptApi("This interface provides dashboard sharing with group management functionalities.")
@ImplementedBy(DefaultGroupShareManager.class)
public interface GroupShareManager extends EntityManager<GroupShare> {
	
	/**
	 * Interface fields are implicitly static and final, so this lookup through
	 * Quickbuild.getInstance runs once, when the interface is first initialized.
	 */
	GroupShareManager instance = Quickbuild.getInstance(GroupShareManager.class);
	
	void share(Dashboard dashboard, Collection<Group> groups);
	
	Collection<GroupShare> getGroupShares(@Nullable Group group);

}
