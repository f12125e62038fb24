package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Build;

import java.util.Set;

/**
 * Contributes trigger dependencies of a build.
 *
 */
public interface TriggerDependencyContribution {
	
	/**
	 * Get ids of configurations the specified build has trigger dependencies on.
	 * 
	 * @param build
	 * 			build to lookup for configuration dependencies
	 * @return
	 * 			ids of the dependent configurations
	 */
	Set<Long> getTriggerDependencies(Build build);

}
