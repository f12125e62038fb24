/*
 * Manages User entities, adding lookup by name and by full name and a copy that returns a User
 * based on an existing one. Guice defaults to DefaultUserManager.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultUserManager;
import com.welremex.quickbuild.model.User;

@ScriptApi("The interface provides user management functionalities.")
@ImplementedBy(DefaultUserManager.class)
public interface UserManager extends EntityManager<User> {

	UserManager instance = Quickbuild.getInstance(UserManager.class);
	
	@ScriptApi("Get user by name. Null if not found.")
	User get(String name);
	
	@ScriptApi("Get user by full name. Null if not found.")
	User getByFullName(String fullName);
	
	/**
	 * Takes an existing user and returns a User, leaving the argument as the source of the copy.
	 */
	User copyAsNew(User user);
}
