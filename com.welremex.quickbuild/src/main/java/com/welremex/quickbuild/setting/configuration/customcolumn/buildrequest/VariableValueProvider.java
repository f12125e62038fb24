/*
 * Computes a custom column value for a build request by reading a named variable while the
 * request's build is the current Context. The variable name is chosen from the configuration's
 * variable names, sorted by the static method that the ChoiceProvider annotation refers to.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn.buildrequest;

import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.variable.VariableAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use value of specified variable", order=100)
public class VariableValueProvider implements ValueProvider {

	private String variableName;

	@Editable
	@NotEmpty
	@ChoiceProvider("getAvailableVariables")
	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	@Override
	public String getValue(BuildRequest request) {
		// VariableAccessor gets no build argument, so the request's build is pushed first and
		// popped in finally, which runs whether the lookup returns or throws.
		Context.push(request.getBuild());
		try {
			return new VariableAccessor().getValue(getVariableName());
		} finally {
			Context.pop();
		}
	}
	
	/**
	 * Invoked by name through ChoiceProvider. Sorting happens on a fresh copy, so the
	 * configuration's name collection keeps its order; {"tag", "env"} yields ["env", "tag"].
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		List<String> available = new ArrayList<String>(Context.getConfiguration().findVariableNames());
		Collections.sort(available);
		return available;
	}
	
}
