/*
 * Promotion condition that reports every promotion as satisfied, whatever the build, user or
 * promotion settings.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Enable", order=10)
public class AlwaysPromote implements PromoteCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return true;
	}

}
