/*
 * Reads and writes PromoteOption records, looked up by user, configuration and artifact path. One
 * artifact path per user and configuration can be marked active and read back through getActive.
 * Guice defaults to DefaultPromoteOptionManager.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultPromoteOptionManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.PromoteOption;
import com.welremex.quickbuild.model.User;

@ImplementedBy(DefaultPromoteOptionManager.class)
public interface PromoteOptionManager extends EntityManager<PromoteOption> {

	PromoteOptionManager instance = Quickbuild.getInstance(PromoteOptionManager.class);
	
	PromoteOption get(User user, Configuration config, String artifactPath);
	
	PromoteOption getActive(User user, Configuration config);
	
	void setActive(User user, Configuration config, String artifactPath);
	
}
