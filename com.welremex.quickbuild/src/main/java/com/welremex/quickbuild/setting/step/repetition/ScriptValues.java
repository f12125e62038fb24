/*
 * Computes parameter values by evaluating a user script and casting the result to a list of
 * strings.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Evaluate specified script to get list of values", order=60)
public class ScriptValues implements ParamValues {

	private static final long serialVersionUID = 1L;

	private String script;
	
	@Editable(description="Specify the script to evaluate. Evaluation result should be a list of string to be used as parameter values")
	@Script
	@NotEmpty
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> get(Step step) {
		// buildEvalContext receives null for both the step and the extra variables. The cast is
		// unchecked: a result that is not a List throws ClassCastException here, while non-string
		// elements surface only when they are read as strings.
		return (List<String>) ScriptEngine.instance.evaluate(getScript(), Context.buildEvalContext(null, null));
	}
	
}
