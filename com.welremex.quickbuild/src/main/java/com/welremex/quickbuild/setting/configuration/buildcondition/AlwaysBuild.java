/*
 * Build condition that is met unconditionally: satisfied ignores the configuration it is given and
 * returns true on every call.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Always build", order=20)
public class AlwaysBuild implements BuildCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Configuration current) {
		return true;
	}

}
