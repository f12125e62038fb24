/*
 * Build condition met when any referenced repository reports a change; it delegates entirely to
 * the inherited isChanged and its path pattern filtering.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="If changes found in referenced repositories", order=10)
public class BuildIfChanged extends ChangeBasedBuildCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Configuration current) {
		return isChanged();
	}

}
