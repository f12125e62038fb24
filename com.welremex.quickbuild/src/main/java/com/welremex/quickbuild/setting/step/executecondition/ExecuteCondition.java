/*
 * Decides from the given step whether that step should execute.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;

public interface ExecuteCondition extends Serializable {
	
	boolean satisfied(Step step);

}
