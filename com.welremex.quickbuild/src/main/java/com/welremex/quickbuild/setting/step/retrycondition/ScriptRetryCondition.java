/*
 * Asks for a retry when a configured script returns true. The shared script engine evaluates the
 * script in an evaluation context built from the running step, and looks up that engine on every
 * call.
 */
package com.welremex.quickbuild.setting.step.retrycondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=300, name="If specified script evaluates to true")
@Current(Step.class)
public class ScriptRetryCondition implements RetryCondition {

	private static final long serialVersionUID = 1L;
	
	private String script;

	@Editable(description="Specify the script to evaulate. The <b>step</b> object in this script "
			+ "context represents current running step.")
	@Script
	@NotEmpty
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public boolean shouldRetry(Step step) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The script must yield a Boolean. The cast throws for any other result type, and unboxing
		// a null result throws as well, so neither case counts as false.
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(step, null));
	}

}
