/*
 * Takes the build version from a configuration variable chosen by name. getAvailableVariables,
 * named in the ChoiceProvider annotation, lists the names offered to the editor. getNext looks the
 * variable up in the current context, fails if it is absent, and yields its value only in the
 * backend.
 */
package com.welremex.quickbuild.setting.configuration.version;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use value of specified variable", order=20)
public class VariableVersionManager extends VersionManager {

	private static final long serialVersionUID = 1L;

	private String variableName;
	
	@Editable(description="Specify name of the variable whose value will be used as build version. By specifying "
			+ "prompt setting of the variable, you can make QuickBuild asking user for build version when build "
			+ "is manually triggered.")
	@ChoiceProvider("getAvailableVariables")
	@NotEmpty
	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		// Copies the names into a new list and sorts them in natural string order, so choices
		// appear in a stable order without reordering the source collection.
		List<String> available = new ArrayList<>(Context.getConfiguration().findVariableNames());
		Collections.sort(available);
		return available;
	}

	@Override
	public String getNext() {
		VariableWrapper var = Context.get().getVar(getVariableName());
		if (var == null)
			throw new QuickbuildException("Variable not found: " + getVariableName());
		// Outside the backend null is returned even when the variable exists; the lookup above
		// still runs, so a missing variable fails in either case.
		if (Context.isBackend()) 
			return var.getValue();
		else
			return null;
	}

}
