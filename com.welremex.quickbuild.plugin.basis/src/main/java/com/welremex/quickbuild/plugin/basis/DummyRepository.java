/*
 * Satisfies the repository contract without touching any source control. Checkout and labeling
 * only write an info line to the build log, history between revisions is always empty, and the
 * head is a fresh DummyRevision. The working directory is the configuration's workspace. Both
 * support getters return null, so no proof-build or source-view support object is supplied.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

@Editable(name="Dummy", 
		description="A dummy repository is a place holder for overriding and does nothing")
public class DummyRepository extends Repository<DummyRevision> {

	private static final long serialVersionUID = 1L;

	@Override
	protected void checkoutByRevision(DummyRevision revision) {
		Context.getLogger().info("Nothing to checkout in dummy repository.");
	}

	@Override
	protected List<Changeset> getChangesBetween(DummyRevision startRevision,
			DummyRevision endRevision) {
		// Returns a new empty list on each call, so callers see no changes between any two
		// revisions.
		return new ArrayList<Changeset>();
	}

	@Override
	protected DummyRevision getHeadRevision() {
		// A new instance per call, and every DummyRevision prints as an empty string.
		return new DummyRevision();
	}

	public ProofBuildSupport<? extends LocalChange> getProofBuildSupport() {
		return null;
	}

	public SourceViewSupport<DummyRevision> getSourceViewSupport() {
		return null;
	}

	@Override
	public File getDestDir() {
		return Context.getConfiguration().getWorkspaceDir();
	}

	protected boolean isQuietSince(Date date) {
		// Always true, so any quiet-period check on this repository passes at once.
		return true;
	}

	@Override
	protected void labelOnRevision(DummyRevision revision, String label, String comment) {
		Context.getLogger().info("Nothing to label in dummy repository.");
	}

	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Pushes two zeros only when the stack is empty; a non-empty stack and the document are
		// left as they are.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}
	
}
