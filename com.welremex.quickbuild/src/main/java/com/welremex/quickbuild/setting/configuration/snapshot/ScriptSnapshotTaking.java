/*
 * Takes snapshots by running a user-supplied script against the configuration being processed.
 * takeSnapshot builds an evaluation context from that configuration and interpolates the script
 * text with it. It then evaluates the interpolated text with the same context.
 */
package com.welremex.quickbuild.setting.configuration.snapshot;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Take snapshots via specified script", order=20)
@Current(Configuration.class)
public class ScriptSnapshotTaking implements SnapshotTaking {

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
	public void takeSnapshot(Configuration current) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(current, null);
		// Any value the script returns is discarded; only the script's side effects matter.
		scriptEngine.evaluate(scriptEngine.interpolate(getScript(), context), context);
	}

}
