/*
 * Decides whether to prompt by running a stored script through the ScriptEngine looked up with
 * Quickbuild.getInstance on each call. Unlike the other script conditions here, it passes the
 * value it is given into the evaluation context rather than null.
 */
package com.welremex.quickbuild.variable.promptcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=500)
public class ScriptPromptCondition implements PromptCondition {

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
	public boolean satisfied(Object current) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The current value goes in as the first argument to buildEvalContext; a non-Boolean
		// script result throws ClassCastException and a null one throws NullPointerException when
		// unboxed.
		Map<String, Object> context = Context.buildEvalContext(current, null);
		return (Boolean)scriptEngine.evaluate(getScript(), context);
	}

}
