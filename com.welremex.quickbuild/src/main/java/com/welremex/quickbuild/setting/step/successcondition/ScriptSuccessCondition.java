/*
 * Passes a composite step when a configured script returns true. The shared script engine
 * evaluates the script in an evaluation context built from that step.
 */
package com.welremex.quickbuild.setting.step.successcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.stepsupport.CompositeStep;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=70)
@Current(CompositeStep.class)
public class ScriptSuccessCondition implements SuccessCondition {

	private static final long serialVersionUID = 1L;

	private String script;

	@Editable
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
	public boolean satisfied(CompositeStep step) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The script must yield a Boolean. The cast throws for any other type, and unboxing throws
		// for null, so neither counts as false.
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(step, null));
	}

}
