/*
 * Decides promotion by running a user-supplied script. The script text is first interpolated
 * against an evaluation context built from the promotion. It is then evaluated with that same
 * context, and the result is read as a Boolean.
 */
package com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=50)
@Current(Promotion.class)
public class ScriptPromoteCondition implements AutoPromoteCondition {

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
	public boolean satisfied(Promotion promotion) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// Builds the variables the script can use from the promotion; the second argument is
		// passed as null.
		Map<String, Object> context = Context.buildEvalContext(promotion, null);
		// Interpolation runs before evaluation, so placeholders are resolved first. A result that
		// is not a Boolean fails the cast with a ClassCastException, and a null result throws when
		// it is unboxed.
		return (Boolean) scriptEngine.evaluate(
				scriptEngine.interpolate(getScript(), context), context);
	}

}
