/*
 * Defines a step action that cleans a configured directory only when a chosen variable reads as
 * true. The variable field's editor offers a sorted list of variable names from the configuration
 * through getAvailableVariables. execute looks up the variable in the current context, fails if it
 * is absent, and otherwise uses VariableWrapper.asBoolean to decide whether to resolve the
 * directory against the workspace and clean it.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Clean specified directory on current node if specified variable evaluates to true", order=25)
@Current(Step.class)
public class CleanDirectoryConditionally implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	private String directory;
	
	private String variable;
	
	@Editable(order=100, description="Specify the directory to clean. A non-absolute path is considered "
			+ "to be relative to the workspace.")
	@Scriptable
	@NotEmpty
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Editable(order=200, description="Specify the variable to evaulate. Evaluation will be true if value of "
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
		// Looks the variable up by name in the current context on each run, not when the action is
		// configured.
		VariableWrapper var = Context.get().getVar(getVariable());
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariable());
		// A missing variable throws and stops the step instead of quietly skipping the clean,
		// while a variable that reads as false leaves the directory untouched.
		if (var.asBoolean())
			FileUtils.cleanDir(FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getDirectory()));
	}
	
}
