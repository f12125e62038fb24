/*
 * Shelve condition driven by a build variable. The editor offers the names of the current
 * configuration's variables, sorted, through the method named in ChoiceProvider. At evaluation,
 * satisfied looks the name up in the current context and returns the variable's boolean value. It
 * throws QuickbuildException instead of returning false when the name is unknown.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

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
public class VariableShelveCondition implements ShelveCondition {

	private static final long serialVersionUID = 1L;

	private String variable;
	
	@Editable(description="Specify the variable to evaulate. Evaluation will be true if value of " +
			"specified variable equals (case insensitive) to \"true\", \"t\", \"yes\", or \"y\".")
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
		// The variable is resolved at evaluation time from the current context, not from the
		// configuration used to build the choices, so its value can differ per build.
		VariableWrapper var = Context.get().getVar(getVariable());
		if (var == null) 
			throw new QuickbuildException("Variable not found: " + getVariable());
		else 
			return var.asBoolean();
	}

}
