/*
 * Matches nodes by evaluating a user script through the application's ScriptEngine, with the
 * candidate node exposed as node alongside the step's evaluation context. The script may return a
 * full MatchResult, which is passed through unchanged, or a Boolean, which is wrapped with a
 * generic reason.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.EasyMap;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="On node with specified script evaluating to true", order=200)
@Current(Step.class)
public class ScriptNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private String script;
	
	@Editable(description="Specify the script to evaulate. The node to be matched is available as " +
			"<b>node</b> object in the script context. Please note that this script will always be executed on server although " +
			"node object can be different than server.")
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
	public MatchResult matches(Step step, GridNode node) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The extra map adds the candidate under the name node on top of the context built for the
		// step.
		Map<String, Object> evalContext = Context.buildEvalContext(step, EasyMap.create("node", node));
		Object result = scriptEngine.evaluate(getScript(), evalContext);
		// Returning a MatchResult lets the script supply its own reasons.
		if (result instanceof MatchResult) {
			return (MatchResult) result;
		} else {
			// Any other result type fails this cast with ClassCastException, and a null result
			// throws NullPointerException when unboxed below.
			Boolean matched = (Boolean)result;
			if (matched)
				return new MatchResult(true, "Script returns true for this node");
			else
				return new MatchResult(false, "Script returns false for this node");
		}
	}

}
