/*
 * Chooses a build's log level from the value of a named variable, so different builds can run at
 * different levels. The editor offers the configuration's variable names sorted alphabetically,
 * while getLevel reads the variable from the build passed in rather than from Context. The
 * variable's text must name a LogLevel constant, ignoring case.
 */
package com.welremex.quickbuild.setting.configuration.loglevel;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Get Log Level from Variable", order=100)
public class VariableLogLevel implements BuildLogLevel {

	private static final long serialVersionUID = 1L;

	private String variableName;

	@Editable(description="Specify name of the variable whose value will be used as log level. The variable value "
			+ "should be one of <em>Error, Warn, Info, Debug, Verbose (case insensitive)</em>. By specifying prompt "
			+ "setting of the variable, you can make QuickBuild asking user for log level when build is manually "
			+ "triggered.")
	@ChoiceProvider("getAvailableVariables")
	@NotEmpty
	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}
	
	/**
	 * Reached through ChoiceProvider by name; it sorts a copy so the configuration's own
	 * collection keeps its order.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableVariables() {
		List<String> available = new ArrayList<String>(Context.getConfiguration().findVariableNames());
		Collections.sort(available);
		return available;
	}
	
	@Override
	public LogLevel getLevel(Build build) {
		// If the build has no such variable, a QuickbuildException names it. Otherwise the value
		// is upper-cased and mapped with LogLevel.valueOf, so "debug" or "Debug" gives DEBUG. Text
		// naming no constant makes valueOf throw IllegalArgumentException.
		VariableWrapper variable = build.getVar(getVariableName());
		if (variable == null)
			throw new QuickbuildException("Variable not found: " + getVariableName());
		else
			return LogLevel.valueOf(variable.getValue().toUpperCase());
	}

}
