/*
 * Decides a repository condition by evaluating a user-written script with the shared ScriptEngine,
 * in an evaluation context built from the repository. The script text is required and marked both
 * as a script and as scriptable.
 */
package com.welremex.quickbuild.setting.repository.condition;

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
public class ScriptCondition implements Condition {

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
		// The result is cast to Boolean and unboxed, so a non-Boolean result throws
		// ClassCastException and a null result throws NullPointerException. The second context
		// argument is passed as null.
		return (Boolean) scriptEngine.evaluate(getScript(), Context.buildEvalContext(repository, null));
	}

}
