/*
 * Promotes only when the build taken from the current context is marked recommended. The promotion
 * argument is not consulted, so this relies on a build being present in the context.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

@Editable(name="If build is recommended", order=40)
public class IfBuildIsRecommended implements AutoPromoteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return Context.getBuild().isRecommended();
	}

}
