/*
 * Decides whether to wait by evaluating a user script, with the given step as the script's
 * context.
 */
package com.welremex.quickbuild.plugin.basis.waitcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Wait if specified script evaluates to true", order=300)
@Current(Step.class)
public class ScriptWaitCondition implements WaitCondition {

	private static final long serialVersionUID = 1L;

	private String script;

	@Editable(description="Specify the script to evaluate. The step waits for finishing of triggered "
			+ "builds if it evaluates to true.")
	@Script
	@Scriptable
	@NotEmpty
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * The script is evaluated again on each call, so it sees the step's state at that moment. It
	 * must return a Boolean: any other type fails the cast, and a null fails on unboxing.
	 */
	@Override
	public boolean satisfied(Step step) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(step, null));
	}

}
