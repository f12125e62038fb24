/*
 * Prefers the candidate whose address matches the node that ran this step in an earlier finished
 * build. When there is no such build, no record for the step, no recorded address, or that node is
 * not among the candidates, it falls back to the least-loaded choice.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepRuntime;

import java.util.Collection;

@Editable(name="Prefer node running this step previously", order=200)
public class PreferNodeRunningThisStepPreviously implements NodePreference {

	private static final long serialVersionUID = 1L;

	@Override
	public GridNode getPreference(Collection<GridNode> nodes, Step step) {
		Build build;
		// Inside a running build, the reference is that build's previous finished build; outside
		// one, it is the current configuration's latest finished build.
		if (Context.getBuild() != null)
			build = Context.getBuild().getPreviousFinished();
		else
			build = Context.getConfiguration().getLatestFinishedBuild();
		
		if (build != null) {
			// Step runtimes are looked up by the string form of the step's path.
			StepRuntime runtime = build.getStepRuntimes().get(step.getPath().toString());
			if (runtime != null && runtime.getNodeAddress() != null) {
				for (GridNode node: nodes) {
					if (node.getAddress().equals(runtime.getNodeAddress()))
						return node;
				}
			}
		}
		
		// The fallback throws on an empty candidate collection, as PreferLeastLoadedNode does.
		return new PreferLeastLoadedNode().getPreference(nodes, step);
	}

}
