/*
 * Evaluates a script against a raw map of variables, identified by a prefix string.
 */
package com.welremex.quickbuild.extensionpoint;

import java.util.Map;

public interface ScriptInterpreter {
	
	String getPrefix();

	Object evaluate(String script, Map variables);
}
