/*
 * Build condition decided by a user script. satisfied builds an evaluation context from the given
 * configuration, interpolates the script text with it, and then evaluates the resulting source in
 * that same context.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=500)
@Current(Configuration.class)
public class ScriptBuildCondition implements BuildCondition {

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
	public boolean satisfied(Configuration current) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(current, null);
		
		// Interpolation runs before evaluation, so embedded expressions are substituted into the
		// script source first. The evaluation result must be a non-null Boolean, since the cast
		// and unboxing to boolean fail otherwise.
		return (boolean) scriptEngine.evaluate(scriptEngine.interpolate(getScript(), context), context);
	}
}
