/*
 * Runs all child paths together by handing the whole list to one processChildren call, which means
 * a single grid task.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.List;

@Editable(name="Parallel Composition", order=200, category="Composition", 
		description="Child steps of this step are executed at the same time.")
@ScriptApi("Step executing its child steps at the same time.")
public class ParallelStep extends CompositeStep {

	private static final long serialVersionUID = 1L;

	@Override
	protected void runChildren(List<StepPath> childPaths) {
		// An empty list skips the grid call, so a step with no children goes straight to the
		// success condition check.
		if (!childPaths.isEmpty())
			processChildren(childPaths);
	}

}
