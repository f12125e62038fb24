/*
 * Runs child paths one at a time, each in its own blocking processChildren call, so execution
 * follows the order of getChildPaths.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.Collections;
import java.util.List;

@Editable(name="Sequential Composition", order=100, category="Composition", 
		description="Child steps of this step are executed one after another.")
@ScriptApi("Step executing its child steps one after another.")
public class SequentialStep extends CompositeStep {

	private static final long serialVersionUID = 1L;

	@Override
	protected void runChildren(List<StepPath> childPaths) {
		for (StepPath childPath: childPaths) {
			// Thread.interrupted clears the interrupt flag while checking it. The remaining
			// children are skipped, and the interruption travels up wrapped in a RuntimeException.
			if (Thread.interrupted())
				throw new RuntimeException(new InterruptedException());
			processChildren(Collections.singletonList(childPath));
		}
	}

}
