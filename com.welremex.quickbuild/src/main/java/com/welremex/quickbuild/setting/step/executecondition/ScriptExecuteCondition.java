/*
 * Decides whether a step runs by evaluating a user script with the platform's script engine and
 * reading its result as a boolean.
 */
package com.welremex.quickbuild.setting.step.executecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=50)
@Current(Step.class)
public class ScriptExecuteCondition implements ExecuteCondition {

	private static final long serialVersionUID = 1L;

	private String script;

	@Editable(description="Specify the script to evaulate. The <b>node</b> object in this script context "
			+ "represents the node running parent step (or server node if no parent step. Please note that "
			+ "this script will be evaluated on node running the parent step as the node running current step "
			+ "is only assigned if step execute condition evaluates to true.")
	@Script
	@Scriptable
	@NotEmpty
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public boolean satisfied(Step step) {
		// The script engine is fetched through the Quickbuild instance lookup on each evaluation.
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The evaluation context comes from Context.buildEvalContext for this step with a null
		// second argument; the script's value is cast to Boolean and unboxed, so it must evaluate
		// to a non-null Boolean.
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(step, null));
	}

}
