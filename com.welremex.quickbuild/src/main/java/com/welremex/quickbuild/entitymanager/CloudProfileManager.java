package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultCloudProfileManager;
import com.welremex.quickbuild.model.CloudProfile;

@ImplementedBy(DefaultCloudProfileManager.class)
public interface CloudProfileManager extends EntityManager<CloudProfile> {

	/**
	 * Resolved once, when the interface is initialized.
	 */
	CloudProfileManager instance = Quickbuild.getInstance(CloudProfileManager.class);

	/**
	 * Get cloud profile specified specified name
	 * @param name
	 * 			the name of the profile
	 * @return
	 * 			the cloud profile with specified name or null if not found. 
	 */
	@ScriptApi("Get cloud profile by name. Null if not found.")
	CloudProfile get(String name);
	
	/**
	 * Create a new profile based on specified one
	 * @param profile
	 * 			the profile to copy from
	 * @return
	 * 			new cloud profile
	 */
	CloudProfile copyAsNew(CloudProfile profile);

	/**
	 * Test launch a new agent using specified profile.
	 */
	void testLaunch(CloudProfile profile);

}
