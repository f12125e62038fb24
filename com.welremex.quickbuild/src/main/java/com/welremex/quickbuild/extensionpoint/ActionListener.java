/*
 * Callbacks for removing a build, with a force flag, or for removing a whole configuration.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

public interface ActionListener {
	void removeBuild(Build build, boolean force);
	
	void removeConfiguration(Configuration configuration);
}
