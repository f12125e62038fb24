/*
 * Serializable prompt check whose satisfied() receives a value to judge.
 */
package com.welremex.quickbuild.variable.promptcondition;

import java.io.Serializable;

public interface PromptCondition extends Serializable {
	
	boolean satisfied(Object input);
	
}
