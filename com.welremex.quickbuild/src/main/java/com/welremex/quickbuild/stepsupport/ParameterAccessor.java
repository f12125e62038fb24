/*
 * Gives scripts the parameters of whatever step Context currently holds. It returns null instead
 * of failing when there is no step or the step has no path.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ScriptApi;

@ScriptApi
public class ParameterAccessor {

	@ScriptApi("Get value of specified parameter of current step iteration. Null will be returned "
			+ "if parameter is not found or there is no step in current context.")
	public String get(String paramName) {
		Step step = Context.getStep();
		if (step != null && step.getPath() != null)
			return step.getParam(paramName);
		else
			return null;
	}
	
}
