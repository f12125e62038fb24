/*
 * Contract for deciding whether a promotion happens automatically; implementations must be
 * serializable together with their fields.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

import java.io.Serializable;

public interface AutoPromoteCondition extends Serializable {
	boolean satisfied(Promotion promotion);
}
