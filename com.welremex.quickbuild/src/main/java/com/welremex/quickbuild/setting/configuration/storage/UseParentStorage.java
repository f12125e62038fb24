/*
 * Returns null rather than a path; this option is labelled as using the parent configuration's
 * storage directory.
 */
package com.welremex.quickbuild.setting.configuration.storage;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Use storage directory of parent configuration", order=10)
public class UseParentStorage implements StorageSetting {

	private static final long serialVersionUID = 1L;

	@Override
	public String getLocation(Configuration configuration) {
		return null;
	}

}
