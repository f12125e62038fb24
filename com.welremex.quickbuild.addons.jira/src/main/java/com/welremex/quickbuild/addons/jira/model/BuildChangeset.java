package com.welremex.quickbuild.addons.jira.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A build with the changesets of an issue it contains.
 */
public class BuildChangeset {

	private final BuildFragment build;

	private final List<Changeset> changesets = new ArrayList<Changeset>();

	public BuildChangeset(BuildFragment build) {
		this.build = build;
	}

	public BuildFragment getBuild() {
		return build;
	}

	/**
	 * The changesets, modifiable in place.
	 */
	public List<Changeset> getChangesets() {
		return changesets;
	}

	public void addChangeset(Changeset changeset) {
		changesets.add(changeset);
	}

	public int size() {
		return changesets.size();
	}
}
