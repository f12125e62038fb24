/*
 * Records which users a dashboard is shared with. Sharing takes a whole collection of users, while
 * unsharing removes one user at a time. GroupShareManager, its group-side counterpart, declares no
 * unshare. Guice defaults to DefaultUserShareManager.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultUserShareManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;

import java.util.Collection;

@ScriptApi("This interface provides dashboard sharing with user management functionalities.")
@ImplementedBy(DefaultUserShareManager.class)
public interface UserShareManager extends EntityManager<UserShare> {
	
	UserShareManager instance = Quickbuild.getInstance(UserShareManager.class);
	
	void share(Dashboard dashboard, Collection<User> users);
	
	void unshare(Dashboard dashboard, User user);

}
