/*
 * Selects the parent configuration's workspace by giving no location of its own: getLocation
 * returns null for any configuration.
 */
package com.welremex.quickbuild.setting.configuration.workspace;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Use workspace directory of parent configuration", order=30)
public class UseParentWorkspace implements WorkspaceSetting {

	private static final long serialVersionUID = 1L;

	@Override
	public String getLocation(Configuration configuration) {
		return null;
	}

}
