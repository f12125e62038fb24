/*
 * Declares the single operation that every step action runs against the current step.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;

public interface ExecuteAction extends Serializable {
	
	void execute(Step step); 
	
}
