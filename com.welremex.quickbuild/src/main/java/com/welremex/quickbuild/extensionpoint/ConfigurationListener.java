/*
 * Callbacks run when a configuration is saved or deleted.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Configuration;

public interface ConfigurationListener {
	void onSave(Configuration configuration);
	
	void onDelete(Configuration configuration);
}
