/*
 * Notify condition whose decision comes from a chosen variable's boolean value, looked up in the
 * current context each time it is evaluated.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name = "If specified variable evaluates to true", order = 67)
public class VariableNotifyCondition implements NotifyCondition {

	private static final long serialVersionUID = 1L;

	private String variable;

	@Editable(description="Specify the variable to evaulate. Evaluation will be true if value of specified "
			+ "variable equals (case insensitive) to \"true\", \"t\", \"yes\", or \"y\".")
	@ChoiceProvider("getAvailableVariables")
	@NotEmpty
	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	/**
	 * Reached only by name through ChoiceProvider; variable names are copied into a new list and
	 * sorted so the editor shows them alphabetically.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		List<String> varNames = new ArrayList<String>(Context.getConfiguration().findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}
	
	@Override
	public boolean satisfied(Notification notification) {
		// A variable missing from the context throws a QuickbuildException naming it rather than
		// counting as false; otherwise asBoolean handles the conversion to boolean.
		VariableWrapper var = Context.get().getVar(getVariable());
		if (var != null)
			return var.asBoolean();
		else
			throw new QuickbuildException("Variable not found: " + getVariable());
	}

}
