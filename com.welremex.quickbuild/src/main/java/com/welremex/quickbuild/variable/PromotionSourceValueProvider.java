package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.SecretAwareString;

/**
 * Takes value of the variable with the same name from the promotion source build, that is, 
 * the build of current context when promoting.
 */
@Editable(name="Value From Promotion Source", order=300, description="Use value of the same "
		+ "variable of the build being promoted.")
public class PromotionSourceValueProvider extends ValueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	public String getValue(Variable var) {
		Build sourceBuild = Context.getBuild();
		if (sourceBuild != null) {
			SecretAwareString value = sourceBuild.getSecretAwareVariableValues().get(var.getName());
			if (value != null)
				return value.getString();
		}
		return null;
	}

	@Override
	public void setValue(Variable var, String value) {
	}

}
