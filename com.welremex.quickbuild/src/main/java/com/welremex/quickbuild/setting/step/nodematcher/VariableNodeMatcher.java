/*
 * Matches the node whose address equals the value of a named variable. The variable name is picked
 * in the editor from the configuration's variable names, and at match time its value is looked up
 * through VariableAccessor.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.variable.VariableAccessor;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="On node with address equals to value of specified variable", order=195)
@Current(Step.class)
public class VariableNodeMatcher implements NodeMatcher {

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

	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		List<String> varNames = new ArrayList<>(Context.getConfiguration().findVariableNames());
		Collections.sort(varNames);
		return varNames;
	}
	
	@Override
	public MatchResult matches(Step step, GridNode node) {
		VariableWrapper var = new VariableAccessor().get(getVariable());
		// An undefined variable aborts matching with QuickbuildException instead of reporting a
		// non-match.
		if (var == null) { 
			throw new QuickbuildException("Variable not found: " + getVariable());
		}
		// Exact, case-sensitive comparison, e.g. address "agent1" against value "Agent1" gives
		// false; a null value also gives false.
		boolean result = node.getAddress().equals(var.getValue());
		if (result)
			return new MatchResult(true, "Address equals to value of varibale '" + getVariable() + "'");
		else
			return new MatchResult(false, "Address does not equal to value of variable '" + getVariable() + "'");
	}

}
