/*
 * Accepts a node when a user-supplied script evaluates to true. matches builds an evaluation
 * context from the step, adds the node under the name node, and then runs the script through the
 * platform script engine.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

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

@Editable(name = "Node with specified script evaluating to true", order = 200)
@Current(Step.class)
public class ScriptNodeFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	private String script;

	@Editable(description = "Specify the script to evaulate. The node to be "
			+ "matched is available as <b>node</b> object in the script context.")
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
	public boolean matches(Step step, GridNode node) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// Binding the node as node lets the script test it directly, alongside whatever the step
		// contributes to the context.
		Map<String, Object> evalContext = Context.buildEvalContext(step,
				EasyMap.create("node", node));
		// The result is cast to Boolean, so a non-boolean result fails with a ClassCastException.
		return (Boolean) scriptEngine.evaluate(getScript(), evalContext);
	}

}
