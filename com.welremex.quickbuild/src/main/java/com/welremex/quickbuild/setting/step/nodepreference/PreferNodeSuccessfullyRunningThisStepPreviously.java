/*
 * Prefers the candidate whose address matches the node that successfully ran this step in an
 * earlier build. Otherwise it falls back to the least-loaded choice.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepRuntime;

import java.util.Collection;

@Editable(name="Prefer node successfully running this step previously", order=210)
public class PreferNodeSuccessfullyRunningThisStepPreviously implements NodePreference {

	private static final long serialVersionUID = 1L;

	@Override
	public GridNode getPreference(Collection<GridNode> nodes, Step step) {
		Build build;
		// Inside a running build, the reference is the previous successful build. Outside one, it
		// is the latest finished build, which may have failed, so the status check below still
		// decides.
		if (Context.getBuild() != null)
			build = Context.getBuild().getPreviousSuccessful();
		else
			build = Context.getConfiguration().getLatestFinishedBuild();
		
		if (build != null) {
			StepRuntime runtime = build.getStepRuntimes().get(step.getPath().toString());
			// The recorded node counts only when the runtime has an address and its status is
			// SUCCESSFUL.
			if (runtime != null && runtime.getNodeAddress() != null && runtime.getStatus() == StepRuntime.Status.SUCCESSFUL) {
				for (GridNode node: nodes) {
					if (node.getAddress().equals(runtime.getNodeAddress()))
						return node;
				}
			}
		}
		
		// Reached when no build, runtime or address qualifies, or when the recorded node is not a
		// candidate.
		return new PreferLeastLoadedNode().getPreference(nodes, step);
	}

}
