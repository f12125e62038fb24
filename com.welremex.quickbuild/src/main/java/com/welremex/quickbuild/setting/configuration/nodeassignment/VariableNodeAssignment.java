/*
 * Node assignment choosing the grid node whose address equals the current value of a chosen
 * variable. The variable name is the only setting; the editor lists choices from
 * getAvailableVariables, and matches looks the name up in the current context on every call.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name = "On node with address equals to value of specified variable", order=195)
@Current(Step.class)
public class VariableNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;
	
	private String variable;

	@Editable(description="Specify the variable whose value will be used as node address.")
	@ChoiceProvider("getAvailableVariables")
	@NotEmpty
	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	/**
	 * Reached only by name through ChoiceProvider, so renaming it means changing that annotation
	 * too; names are copied into a new list and sorted alphabetically.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		List<String> varNames = new ArrayList<String>(Context.getConfiguration().findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}
	
	@Override
	public boolean matches(GridNode node) {
		// An unknown variable throws rather than returning false, so a misspelled name surfaces as
		// an error instead of quietly matching no node.
		VariableWrapper var = Context.get().getVar(getVariable());
		if (var != null)
			return node.getAddress().equals(var.getValue());
		else
			throw new QuickbuildException("Variable not found: " + getVariable());
	}

}
