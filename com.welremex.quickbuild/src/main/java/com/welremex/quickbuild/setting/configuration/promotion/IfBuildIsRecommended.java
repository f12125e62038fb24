/*
 * Satisfied only when the build in the current Context is marked recommended. The promotion
 * argument is ignored.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name="If build is recommended", order=40)
public class IfBuildIsRecommended implements PromoteCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return Context.getBuild().isRecommended();
	}

}
