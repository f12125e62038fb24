/*
 * Defines a step action that runs a user-supplied script when the step executes. The script text
 * is validated as non-empty. At run time, execute obtains the ScriptEngine from
 * Quickbuild.getInstance and evaluates the script against an evaluation context built from the
 * current step.
 */
package com.welremex.quickbuild.setting.step.executeaction;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Execute a script", order=100)
@Current(Step.class)
public class ScriptExecuteAction implements ExecuteAction {
	
	private static final long serialVersionUID = 1L;

	private String script;
	
	@Editable
	@Script
	@NotEmpty
	@Scriptable
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public void execute(Step step) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The engine is fetched on every call rather than stored, which keeps the serializable
		// action free of engine state; the value returned by evaluate is discarded, so only the
		// script's side effects matter.
		scriptEngine.evaluate(getScript(), Context.buildEvalContext(step, null));		
	}

}
