/*
 * A build step whose run only writes an info line to the build log. Its migrate1 seeds an empty
 * version stack with two zeros and otherwise changes nothing.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Stack;

@Editable(name = "Dummy", 
		description=("A dummy step is a place holder for overriding and does nothing"))
public class DummyStep extends Step {
	
	private static final long serialVersionUID = 1L;

	public void run() {
		Context.getLogger().info("Nothing to do in dummy step.");
	}

	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}
}
