/*
 * Fixed prompt choice labelled "Yes" whose satisfied() ignores its argument and returns true.
 */
package com.welremex.quickbuild.variable.promptcondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Yes", order=20)
public class Prompt implements PromptCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Object current) {
		return true;
	}

}
