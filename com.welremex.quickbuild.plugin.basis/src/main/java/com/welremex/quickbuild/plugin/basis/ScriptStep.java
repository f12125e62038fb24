/*
 * Defines a build step that runs one script or expression taken from its single edited text field.
 * At run time it fetches the script engine instance and evaluates the text against an evaluation
 * context built for this step, discarding any value the script returns.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Execute Script", category="Misc", description="Execute specified script")
@ScriptApi("Execute specified script.")
public class ScriptStep extends Step {
	
	private static final long serialVersionUID = 1L;

	private String script;
	
	@Editable(order=10000, description="Specify the script/expression to execute.")
	@Multiline
	@NotEmpty
	@ScriptApi("Get script to execute.")
	@Scriptable
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public void run() {
		// The engine is looked up on every run rather than kept in a field, and errors raised
		// while evaluating are not caught here, so they end the step.
		Quickbuild.getInstance(ScriptEngine.class)
				.evaluate(getScript(), Context.buildEvalContext(this, null));
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Seed version markers when none have been recorded yet.
		if (versions.empty()) {
			// Two zeros here, so a fresh stack ends at depth two; a non-empty stack is left
			// untouched.
			versions.push(0);			versions.push(0);
		}
	}
	
}
