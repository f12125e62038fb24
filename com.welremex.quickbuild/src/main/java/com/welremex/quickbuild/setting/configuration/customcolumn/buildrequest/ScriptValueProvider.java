/*
 * Computes a custom column value for a build request by evaluating a user script while the
 * request's build is pushed as the current Context. The result is cast to String, so a script
 * returning another type throws ClassCastException.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn.buildrequest;

import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;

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
	public String getValue(BuildRequest request) {
		// The request's build, not the request itself, becomes current; finally pops it so the
		// Context stack stays balanced even when the script throws.
		Context.push(request.getBuild());
		try {
			return (String) ScriptEngine.instance.evaluate(getScript(), Context.buildEvalContext(this, null));
		} finally {
			Context.pop();
		}
	}

}
