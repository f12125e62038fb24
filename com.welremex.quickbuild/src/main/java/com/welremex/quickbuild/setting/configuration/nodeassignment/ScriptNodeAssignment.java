/*
 * Matches a node when a user script evaluates to true, with the candidate node bound as "node" in
 * the script's context. The engine is fetched through Quickbuild.getInstance on each call. The
 * context is built with a null first argument to Context.buildEvalContext, and nothing is pushed
 * onto Context here.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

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

@Editable(name="All nodes with specified script evaluating to true", order=200)
@Current(Step.class)
public class ScriptNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;
	
	private String script;

	@Editable(description="Specify the script to evaulate. The node to be matched is available as <b>node</b> object in the script context.")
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
	public boolean matches(GridNode node) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> evalContext = Context.buildEvalContext(null, EasyMap.create("node", node));
		// The result is cast to Boolean and unboxed, so the script must yield a boolean: another
		// type throws ClassCastException and null throws NullPointerException.
		return (Boolean) scriptEngine.evaluate(getScript(), evalContext);
	}

}
