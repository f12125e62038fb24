/*
 * A serializable test that decides, from a composite step, whether that step counts as successful.
 * The other conditions nest and combine implementations of it.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.stepsupport.CompositeStep;

import java.io.Serializable;

public interface SuccessCondition extends Serializable {
	
	boolean satisfied(CompositeStep step);
}
