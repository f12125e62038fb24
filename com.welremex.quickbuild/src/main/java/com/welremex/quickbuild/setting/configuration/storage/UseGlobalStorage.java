/*
 * Ignores the configuration and returns the absolute path of the application-wide storage
 * directory, so every configuration using this option gets the same location.
 */
package com.welremex.quickbuild.setting.configuration.storage;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Use global storage directory", order=10)
public class UseGlobalStorage implements StorageSetting {

	private static final long serialVersionUID = 1L;

	@Override
	public String getLocation(Configuration configuration) {
		return Quickbuild.getInstance().getStorageDir().getAbsolutePath();
	}

}
