/*
 * Decides whether an empty value is allowed by running a stored script through the ScriptEngine
 * looked up with Quickbuild.getInstance on each call. The script is a plain property, and its
 * getter carries the editing annotations and @NotEmpty validation.
 */
package com.welremex.quickbuild.variable.allowemptycondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=500)
public class ScriptAllowEmptyCondition implements AllowEmptyCondition {
	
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
	public boolean satisfied() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// Both context arguments are null, so no current value is supplied; the result is cast to
		// Boolean, so a non-Boolean result throws ClassCastException and a null result throws
		// NullPointerException when unboxed.
		Map<String, Object> context = Context.buildEvalContext(null, null);
		return (Boolean)scriptEngine.evaluate(getScript(), context);
	}

}
