/*
 * Build condition that reads the truth value of one configuration variable. The editor offers
 * variable names from getAvailableVariables, and satisfied looks the chosen name up in the current
 * context and converts its value to a boolean.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified variable evaluates to true", order=45)
@Current(Configuration.class)
public class VariableBuildCondition implements BuildCondition {

	private static final long serialVersionUID = 1L;
	
	private String variable;

	@Editable(
			description="Specify the variable to evaulate. Evaluation will be true if value of specified "
					+ "variable equals (case insensitive) to \"true\", \"t\", \"yes\", or \"y\".")
	@ChoiceProvider("getAvailableVariables")
	@NotEmpty
	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		List<String> varNames = new ArrayList<>(Context.getConfiguration().findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}

	@Override
	public boolean satisfied(Configuration current) {
		VariableWrapper var = Context.get().getVar(getVariable());
		// A missing variable is an error rather than false: evaluation stops with a
		// QuickbuildException that names the variable.
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariable());
		return var.asBoolean();
	}

}
