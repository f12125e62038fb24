/*
 * Maps a committer to a user name by running a configured script through the ScriptEngine obtained
 * from Quickbuild, with the committer name passed in as a script variable.
 */
package com.welremex.quickbuild.setting.repository.usermapping;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.util.EasyMap;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Map with a script", order=30)
@Current(Repository.class)
public class ScriptMapping implements UserMapping {

	private static final long serialVersionUID = 1L;
	
	private String script;

	@Editable(description="Specify the script to map committer name (available as script "
			+ "object <em>committer</em>) to name of a QuickBuild user (taken from script "
			+ "evaluation result).")
	@NotEmpty
	@Script
	@Scriptable
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public String map(Repository<?> repository, String committer) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// The extra map adds one variable named committer to the repository-based evaluation
		// context. The result is cast to String, so a non-String result throws ClassCastException,
		// while a null result is returned as null.
		return (String) scriptEngine.evaluate(getScript(), Context.buildEvalContext(repository, EasyMap.create("committer", committer)));
	}

}
