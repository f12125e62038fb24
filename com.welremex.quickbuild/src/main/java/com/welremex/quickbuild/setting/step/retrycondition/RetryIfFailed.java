/*
 * Asks for a retry exactly when the step reports itself failed, passing the step's failed flag
 * through unchanged.
 */
package com.welremex.quickbuild.setting.step.retrycondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(order=100, name="If step is failed")
public class RetryIfFailed implements RetryCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean shouldRetry(Step step) {
		return step.isFailed();
	}

}
