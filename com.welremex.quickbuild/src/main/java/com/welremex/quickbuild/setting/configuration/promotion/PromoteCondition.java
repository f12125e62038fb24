/*
 * Single-method test for whether a promotion meets a condition. Implementations must be
 * serializable.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import java.io.Serializable;

public interface PromoteCondition extends Serializable {
	
	boolean satisfied(Promotion promotion);

}
