/*
 * Build matcher that decides by running the configured script with the candidate build and the
 * current configuration bound as the variables "build" and "configuration".
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.EasyMap;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Aggregate if specified script evaluates to true", order=50)
@Current(Aggregation.class)
public class ScriptMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;

	private String script;
	
	@Editable(description="In this script, the \"build\" object stands for the build to "
			+ "be aggregated, and \"configuration\" stands for current configuration.")
	@Script
	@NotEmpty
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public boolean matches(Configuration configuration, Build build) {
		// The script text is first interpolated against the evaluation context, and the
		// interpolated text is then evaluated with that same context, so both steps see the same
		// build and configuration values.
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(
				configuration, EasyMap.<String, Object>create("configuration", configuration, "build", build));
		// The result is cast to Boolean: a script that returns a non-Boolean value throws
		// ClassCastException, and one that returns null throws NullPointerException on unboxing.
		return (Boolean) scriptEngine.evaluate(scriptEngine.interpolate(getScript(), context), context);
	}
	
}
