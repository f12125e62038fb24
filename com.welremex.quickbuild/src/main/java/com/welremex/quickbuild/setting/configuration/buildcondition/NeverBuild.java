/*
 * Build condition that is never met: satisfied ignores the passed configuration and returns false
 * on every call.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Never build", order=30)
public class NeverBuild implements BuildCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Configuration current) {
		return false;
	}
	
}
