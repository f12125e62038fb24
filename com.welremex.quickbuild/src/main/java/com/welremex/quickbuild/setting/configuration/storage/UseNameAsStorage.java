/*
 * Uses the configuration's own name as its storage location; for example, a configuration named
 * nightly yields the bare string nightly, not a full path.
 */
package com.welremex.quickbuild.setting.configuration.storage;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Use configuration name to identify storage directory", order=10)
public class UseNameAsStorage implements StorageSetting {

	private static final long serialVersionUID = 1L;

	@Override
	public String getLocation(Configuration configuration) {
		return configuration.getName();
	}

}
