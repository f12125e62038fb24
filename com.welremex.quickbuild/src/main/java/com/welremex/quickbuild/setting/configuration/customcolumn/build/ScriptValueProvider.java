/*
 * Computes a custom build column value by evaluating a user-entered script while the given build
 * is pushed as the current Context. The script text comes from getScript, and the engine's result
 * is cast to String, so a script returning any other type fails with ClassCastException.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn.build;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.model.Build;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use evaluation result of specified script", order=200)
public class ScriptValueProvider implements ValueProvider {

	private String script;
	
	@Editable
	@NotEmpty
	@Script
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public String getValue(Build build) {
		// The pop in finally keeps the Context stack balanced even when evaluation throws, so this
		// build does not stay current for later callers.
		Context.push(build);
		try {
			return (String) ScriptEngine.instance.evaluate(getScript(), Context.buildEvalContext(this, null));
		} finally {
			Context.pop();
		}
	}

}
