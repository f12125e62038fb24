/*
 * A serializable test that decides, from a step's current state, whether that step should run
 * again.
 */
package com.welremex.quickbuild.setting.step.retrycondition;

import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;

public interface RetryCondition extends Serializable {

	boolean shouldRetry(Step step);
}
