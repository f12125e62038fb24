/*
 * Satisfied when the current Context build is successful. A recommended build also passes, even if
 * it is not successful.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name="If build is successful", order=30)
public class IfBuildIsSuccessful implements PromoteCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return Context.getBuild().isSuccessful() || Context.getBuild().isRecommended();
	}

}
