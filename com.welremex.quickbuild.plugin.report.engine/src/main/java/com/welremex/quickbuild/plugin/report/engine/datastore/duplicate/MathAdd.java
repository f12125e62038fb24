/*
 * Adds two numbers by passing the expression "x + y" to the platform's script engine, with current
 * bound to x and the found value bound to y, then casts the script's result back to Number.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.duplicate;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;

import java.util.HashMap;
import java.util.Map;

public class MathAdd implements MergeFunction<Number> {

	public Number process(Number current, Number founded) {
		// Both values must be non-null; Guava's checkNotNull throws a NullPointerException with
		// this message before the script engine is reached.
		Preconditions.checkNotNull(current, "Current value should not be null.");
		Preconditions.checkNotNull(founded, "Found value should not be null.");
		ScriptEngine se = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Number> map = new HashMap<String, Number>();
		map.put("x", current);
		map.put("y", founded);
		return (Number) se.evaluate("x + y", map);
	}

}
