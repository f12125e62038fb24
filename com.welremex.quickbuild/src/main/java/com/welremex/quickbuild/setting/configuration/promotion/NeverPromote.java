/*
 * Condition that reports every promotion as not satisfied, regardless of build, user or promotion
 * settings.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Disable", order=20)
public class NeverPromote implements PromoteCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return false;
	}

}
