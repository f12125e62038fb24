/*
 * Defines a step action that cleans the workspace directory only when a chosen variable reads as
 * true. The variable's editor lists configuration variable names sorted by getAvailableVariables;
 * execute fetches the variable from the current context, throws if it is absent, and cleans the
 * workspace only when asBoolean returns true.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Clean workspace on current node if specified variable is true", order=15)
public class CleanWorkspaceConditionally implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	private String variable;
	
	@Editable(description="Specify the variable to evaulate. Evaluation will be true if value of "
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
		List<String> varNames = new ArrayList<>(Context.getConfiguration().findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}
	
	@Override
	public void execute(Step step) {
		VariableWrapper var = Context.get().getVar(getVariable());
		// An unknown variable name throws a QuickbuildException that reports the name, so a
		// misconfigured step fails visibly.
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariable());
		// The workspace is cleaned only when asBoolean is true; otherwise execute does nothing.
		if (var.asBoolean())
			FileUtils.cleanDir(Context.getConfiguration().getWorkspaceDir());
	}
	
}
