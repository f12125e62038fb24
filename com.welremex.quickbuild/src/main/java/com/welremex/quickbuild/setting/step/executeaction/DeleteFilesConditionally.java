/*
 * Defines a step action that deletes the files matching a pattern string under a configured
 * directory, but only when a chosen variable reads as true. The variable is looked up in the
 * current context at execute time, and its absence throws. When asBoolean is true, the directory
 * is resolved against the workspace directory. FileUtils.deleteFiles runs only if the resolved
 * directory exists. The editor's variable choices come from getAvailableVariables, which sorts the
 * configuration's variable names.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Delete specified files on current node if specified variable is true", order=80)
@Current(Step.class)
public class DeleteFilesConditionally implements ExecuteAction {

	private static final long serialVersionUID = 1L;

	private String directory;
	
	private String patterns;
	
	private String variable;
	
	@Editable(order=100, description="Specify the directory from which to delete files. A non-absolute path is considered "
			+ "to be relative to the workspace. If not specified, the workspace directory itself will be assumed.")
	@Scriptable
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Editable(order=200, name="Files", description="Specify patterns of files to be deleted. Patterns will be matched "
			+ "under the directory specified above." 
			+ "Refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">the file patterns reference</a> "
			+ "for details of the file patterns.")
	@Expressions({
		"all files (recursively)", "**",
		"all files (non-recursively)", "*"
	})
	@Scriptable
	@NotEmpty
	public String getPatterns() {
		return patterns;
	}

	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	/**
	 * The only mandatory field besides the patterns; execute reads it first and every other step
	 * depends on its outcome.
	 */
	@Editable(order=300, description="Specify the variable to evaulate. Files will only be deleted if value of "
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
		// The variable check comes first, so a missing variable throws even when the directory
		// does not exist.
		VariableWrapper var = Context.get().getVar(getVariable());
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariable());
		if (var.asBoolean()) {
			File dir = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getDirectory());
			// Three outcomes: a missing variable throws, a false variable does nothing, and a true
			// variable with a missing directory also does nothing silently.
			if (dir.exists())
				FileUtils.deleteFiles(dir, getPatterns());
		}
	}
	
}
