/*
 * Contract that maps a configuration to its workspace location; settings are serializable, and a
 * null location is a valid result.
 */
package com.welremex.quickbuild.setting.configuration.workspace;

import com.welremex.quickbuild.model.Configuration;

import java.io.Serializable;

public interface WorkspaceSetting extends Serializable {
	
	String getLocation(Configuration configuration);
	
}
