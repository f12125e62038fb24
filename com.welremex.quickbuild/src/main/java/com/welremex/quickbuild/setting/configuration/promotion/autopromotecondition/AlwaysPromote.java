/*
 * Auto-promotion condition that is met in every case: satisfied ignores the promotion and any
 * context and always returns true.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

@Editable(name = "Enable", order=10)
public class AlwaysPromote implements AutoPromoteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return true;
	}

}
