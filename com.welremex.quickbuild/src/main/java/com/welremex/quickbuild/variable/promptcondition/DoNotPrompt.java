/*
 * Fixed prompt choice labelled "No" whose satisfied() ignores its argument and returns false.
 */
package com.welremex.quickbuild.variable.promptcondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="No", order=30)
public class DoNotPrompt implements PromptCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Object current) {
		return false;
	}

}
