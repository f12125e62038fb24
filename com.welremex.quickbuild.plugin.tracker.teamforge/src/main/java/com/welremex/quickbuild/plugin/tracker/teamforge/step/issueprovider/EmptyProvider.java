/*
 * Artifact provider that yields no keys, so a step using it updates no artifacts.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;

import java.util.Collections;
import java.util.Set;

@Editable(name="Do not update artifacts", order=100)
public class EmptyProvider implements ArtifactProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * The returned set is immutable and shared, so callers must not add to it.
	 */
	@Override
	public Set<String> getIssueKeys() {
		return Collections.emptySet();
	}

}
