/*
 * Manages named PermissionSet entities, with DefaultPermissionSetManager as the default Guice
 * binding. Sets are found and listed by name, copied into new instances, and saved together with
 * their previous name. Embedding between sets can be checked for cycles.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultPermissionSetManager;
import com.welremex.quickbuild.model.PermissionSet;

import java.util.List;

@ScriptApi("This interface provides permission set management functionalities.")
@ImplementedBy(DefaultPermissionSetManager.class)
public interface PermissionSetManager extends EntityManager<PermissionSet> {
	
	PermissionSetManager instance = Quickbuild.getInstance(PermissionSetManager.class);
	
	@ScriptApi("Get permission set by name. Null will be returned if not found.")
	PermissionSet get(String name);

	@ScriptApi("Get list of permission set names in the system.")
	List<String> getPermissionSetNames();
	
	PermissionSet copyAsNew(PermissionSet permissionSet);
	
	void save(PermissionSet permissionSet, String oldName);

	/**
	 * Returns nothing, so a detected cycle can surface only as an exception or a side effect.
	 */
	void checkCircularEmbeddings(PermissionSet permissionSet);
	
}
