/*
 * Decides the condition by running a user script through the ScriptEngine obtained from Quickbuild
 * and reading its result as a boolean.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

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
public class ScriptProofCondition implements ProofCondition {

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
		// The evaluation context is built from the repository with no extra variables. The result
		// is cast to Boolean and unboxed, so a script that yields a non-Boolean throws
		// ClassCastException and one that yields null throws NullPointerException.
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(repository, null));
	}

}
