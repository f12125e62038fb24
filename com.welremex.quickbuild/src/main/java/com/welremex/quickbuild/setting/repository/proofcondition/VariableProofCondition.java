/*
 * Decides the condition from the boolean value of a named variable looked up in the current
 * Context. The editor offers the configuration's variable names, sorted, as choices.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified variable evaluates to true", order=45)
@Current(Step.class)
public class VariableProofCondition implements ProofCondition {

	private static final long serialVersionUID = 1L;
	
	private String variable;

	@Editable(description="Specify the variable to evaulate. Evaluation will be true if "
			+ "value of specified variable equals (case insensitive) to \"true\", \"t\", "
			+ "\"yes\", or \"y\".")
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
	public boolean satisfied(Repository<?> repository) {
		VariableWrapper var = Context.get().getVar(getVariable());
		// An unknown variable name fails with its name in the exception message instead of being
		// read as false.
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariable());
		return var.asBoolean();
	}

}
