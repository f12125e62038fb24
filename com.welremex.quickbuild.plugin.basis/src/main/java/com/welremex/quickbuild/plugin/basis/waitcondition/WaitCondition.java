package com.welremex.quickbuild.plugin.basis.waitcondition;

import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;

/**
 * Decides whether a trigger step waits for the builds it requested to finish.
 */
public interface WaitCondition extends Serializable {
	
	boolean satisfied(Step step);

}
