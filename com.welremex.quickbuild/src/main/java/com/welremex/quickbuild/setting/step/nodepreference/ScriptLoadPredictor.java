/*
 * Lets the user choose the node with a script. The candidates go into the evaluation context under
 * the name nodes, together with the step, and the script's result is cast to GridNode and
 * returned.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.EasyMap;

import java.util.Collection;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Select preferred node using a script", order=900)
public class ScriptLoadPredictor implements NodePreference {

	private static final long serialVersionUID = 1L;

	/**
	 * Script text, evaluated on every call to getPreference; the annotated getter marks it as
	 * required and non-empty.
	 */
	private String script;
	
	@Editable(description="Specify the script to evaluate to get the node running the step. "
			+ "The script context contains an object <b>nodes</b>, representing the collection "
			+ "of nodes matching criterias specified above, and the script is expected to "
			+ "return a node object in this collection. Please note that this script will "
			+ "always be executed on server although node object can be different than "
			+ "server.")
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
	public GridNode getPreference(Collection<GridNode> nodes, Step step) {
		// buildEvalContext receives the step along with the single extra variable nodes.
		Map<String, Object> evalContext = Context.buildEvalContext(step, EasyMap.create("nodes", nodes));
		// A result that is not a GridNode throws ClassCastException; a null result is returned
		// unchanged.
		return (GridNode) ScriptEngine.instance.evaluate(getScript(), evalContext);
	}

}
