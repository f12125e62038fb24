/*
 * Maintains ResourceAccess records linking configurations to resources. Records are removed in
 * bulk from either side, and a single record is saved or updated.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultResourceAccessManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.ResourceAccess;

@ScriptApi("The interface provides resource usage management functionalities.")
@ImplementedBy(DefaultResourceAccessManager.class)
public interface ResourceAccessManager extends EntityManager<ResourceAccess> {

	ResourceAccessManager instance = Quickbuild.getInstance(ResourceAccessManager.class);
	
	/**
	 * Java picks a deleteBy overload by the static argument type. A bare null literal is therefore
	 * ambiguous and does not compile without a cast.
	 */
	void deleteBy(Configuration usedBy);
	
	void deleteBy(Resource resource);
	
	void saveOrUpdate(ResourceAccess access);
}
