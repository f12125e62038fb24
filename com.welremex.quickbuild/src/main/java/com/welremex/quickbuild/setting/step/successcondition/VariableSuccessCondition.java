/*
 * Judges a composite step by the boolean value of a named variable from the current context. The
 * editor offers the configuration's variable names, sorted, as the choices.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified variable evaluates to true", order=65)
@Current(Step.class)
public class VariableSuccessCondition implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	private String variable;

	@Editable(description="Specify the variable to evaulate. Evaluation will be true "
			+ "if value of specified variable equals (case insensitive) to \"true\", \"t\", \"yes\", or \"y\".")
	@ChoiceProvider("getAvailableVariables")
	@NotEmpty
	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}
	
	// Looked up by name through @ChoiceProvider
	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		// Copies the names into a new list before sorting, so the configuration's collection is
		// left untouched. Sorting uses natural String order, which puts Zeta before alpha because
		// uppercase sorts first.
		List<String> varNames = new ArrayList<>(Context.getConfiguration().findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}

	@Override
	public boolean satisfied(CompositeStep step) {
		// The step argument is never consulted. The variable is resolved from Context.get(), so
		// the result depends on the context that is current when satisfied runs.
		VariableWrapper var = Context.get().getVar(getVariable());
		// A missing variable raises an exception naming the variable rather than yielding false.
		// For example, a condition set to deployOk with no such variable fails with "Variable not
		// found: deployOk".
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariable());
		
		return var.asBoolean();
	}

}
