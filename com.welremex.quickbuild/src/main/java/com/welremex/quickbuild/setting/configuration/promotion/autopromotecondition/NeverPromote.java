/*
 * Auto-promotion condition that is never met: satisfied ignores its argument and always returns
 * false, so automatic promotion does not happen.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

@Editable(name = "Disable", order=20)
public class NeverPromote implements AutoPromoteCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Promotion promotion) {
		return false;
	}

}
