/*
 * Decides whether a step runs from the boolean value of a named variable in the current context,
 * and offers the configuration's variable names, sorted, as choices in the editor.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified variable evaluates to true", order=45)
@Current(Step.class)
public class VariableExecuteCondition implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	private String variable;

	@Editable(description = "Specify the variable to evaulate. Evaluation will be true if value of "
			+ "specified variable equals (case insensitive) to \"true\", \"t\", \"yes\", or \"y\".")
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
		// Copies the names into a new list before sorting, so the sort does not act on the
		// collection the configuration returned; natural String order puts uppercase before
		// lowercase.
		List<String> varNames = new ArrayList<>(Context.getConfiguration()
				.findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}

	@Override
	public boolean satisfied(Step step) {
		VariableWrapper var = Context.get().getVar(getVariable());
		// A missing variable is an error rather than false, so an undefined name stops evaluation
		// with a QuickbuildException.
		if (var == null) 
			throw new QuickbuildException("Variable not found: " + getVariable());
		else 
			return var.asBoolean();
	}

}
