/*
 * Matches nodes for which a user script returns true. Each call fetches the script engine, builds
 * an evaluation context with the node bound under the name "node", and evaluates the configured
 * script. matchedResources is not used.
 */
package com.welremex.quickbuild.resource.nodeselection;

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

import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="All nodes with specified script evaluating to true", order=200)
@Current(Step.class)
public class ScriptNodeSelection implements NodeSelection {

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
	public boolean matches(GridNode node, List<String> matchedResources) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> evalContext = Context.buildEvalContext(null, EasyMap.create("node", node));
		// The result is cast to Boolean, so a script returning another type fails with
		// ClassCastException and one returning null fails with NullPointerException on unboxing.
		return (Boolean) scriptEngine.evaluate(getScript(), evalContext);
	}

}
