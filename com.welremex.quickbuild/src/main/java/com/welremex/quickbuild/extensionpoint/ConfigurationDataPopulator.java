/*
 * Adds entries for a build into a shared map of serializable values.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Build;

import java.io.Serializable;
import java.util.Map;

public interface ConfigurationDataPopulator {
	void populate(Build build, Map<String, Serializable> entries);
}
