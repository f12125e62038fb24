/*
 * Gives scripts a step of the build held by Context, looked up by path name. It returns null when
 * no build is current, and otherwise whatever Build.getStep returns.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.model.Build;

@ScriptApi
public class StepAccessor {

	@ScriptApi("Get step of specified path name in current build. Null will be returned if step "
			+ "is not found or there is no build in current context.")
	public Step get(String stepPathName) {
		Build build = Context.getBuild();
		if (build != null)
			return build.getStep(stepPathName);
		else
			return null;
	}
	
}
