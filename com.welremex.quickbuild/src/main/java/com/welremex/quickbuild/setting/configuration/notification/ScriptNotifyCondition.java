/*
 * Notify condition that runs a user script and takes its Boolean result as the decision; the
 * notification is passed into the script's evaluation context.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name = "If specified script evaluates to true", order = 70)
@Current(Notification.class)
public class ScriptNotifyCondition implements NotifyCondition {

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
	public boolean satisfied(Notification notification) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The same context is used first to interpolate the script text and then to evaluate the
		// result. A non-Boolean result fails the cast with ClassCastException, and a null result
		// fails unboxing with NullPointerException.
		Map<String, Object> context = Context.buildEvalContext(notification, null);
		return (Boolean) scriptEngine.evaluate(scriptEngine.interpolate(getScript(), context), context);
	}

}
