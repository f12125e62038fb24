package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.Editable;

/**
 * The variable is never prompted.
 */
@Editable(name="Do Not Prompt", order=10)
public class DoNotPrompt extends PromptSetting {

	private static final long serialVersionUID = 1L;

	@Override
	public String getPropertyDef(String name, int tabIndex) {
		// An empty definition adds no property to the generated prompt source, and validate
		// returning null accepts any value.
		return "";
	}

	@Override
	public String validate(String value) {
		return null;
	}

}
