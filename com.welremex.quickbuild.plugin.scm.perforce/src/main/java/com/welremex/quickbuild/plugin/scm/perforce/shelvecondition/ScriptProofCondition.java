/*
 * Shelve condition decided by a user script, which the platform ScriptEngine evaluates in a
 * context built from the repository; the script is required and marked as scriptable.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="If specified script evaluates to true", order=50)
@Current(Step.class)
public class ScriptProofCondition implements ShelveCondition {

	private static final long serialVersionUID = 1L;

	private String script;
	
	@Editable(description="Specify the script to evaulate.")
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
	public boolean satisfied(Repository<?> repository) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The result is cast to Boolean and unboxed, so a script returning a non-Boolean value
		// throws ClassCastException and one returning null throws NullPointerException.
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(repository, null));
	}

}
