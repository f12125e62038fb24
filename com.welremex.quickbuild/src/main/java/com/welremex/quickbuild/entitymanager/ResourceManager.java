/*
 * Manages Resource entities, adding lookup by name and a save that also receives the resource's
 * previous name; Guice defaults to DefaultResourceManager.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultResourceManager;
import com.welremex.quickbuild.model.Resource;

@ScriptApi("The interface provides resource management functionalities.")
@ImplementedBy(DefaultResourceManager.class)
public interface ResourceManager extends EntityManager<Resource> {
	
	ResourceManager instance = Quickbuild.getInstance(ResourceManager.class);
	
	@ScriptApi("Get resource by name. Null if not found.")
	Resource get(String name);
	
	/**
	 * The extra oldName parameter is passed with the resource being saved.
	 */
	void save(Resource resource, String oldName);
}
