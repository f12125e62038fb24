/*
 * Strategy giving a configuration's storage location; the implementations here return an absolute
 * path, a name, an entered path, or null.
 */
package com.welremex.quickbuild.setting.configuration.storage;

import com.welremex.quickbuild.model.Configuration;

import java.io.Serializable;

public interface StorageSetting extends Serializable {
	
	String getLocation(Configuration configuration);
	
}
