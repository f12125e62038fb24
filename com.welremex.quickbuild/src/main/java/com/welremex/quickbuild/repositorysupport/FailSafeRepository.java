/*
 * Stands in for a repository: checkout, head revision, changes, labelling, quiet checks and the
 * destination directory all throw a QuickbuildException whose message is the repository
 * description. Proof build and source view support are null, so callers that test for them skip
 * those features.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Repository placeholder whose operations fail with the repository description.
 *
 */
@Editable(name = "Failsafe Repository")
public class FailSafeRepository extends Repository<Revision> {
	private static final long serialVersionUID = 1L;

	@Override
	protected void checkoutByRevision(Revision revision) {
		throw new QuickbuildException(getDescription());
	}

	@Override
	protected Revision getHeadRevision() {
		throw new QuickbuildException(getDescription());
	}

	@Override
	protected List<Changeset> getChangesBetween(Revision startRevision, Revision endRevision) {
		throw new QuickbuildException(getDescription());
	}

	/**
	 * A null here makes CheckoutStep skip applying a local change for this repository.
	 */
	@Override
	public ProofBuildSupport<LocalChange> getProofBuildSupport() {
		return null;
	}

	@Override
	public SourceViewSupport<Revision> getSourceViewSupport() {
		return null;
	}

	@Override
	protected void labelOnRevision(Revision revision, String label, String comment) {
		throw new QuickbuildException(getDescription());
	}

	@Override
	protected boolean isQuietSince(Date date) {
		throw new QuickbuildException(getDescription());
	}

	@Override
	public File getDestDir() {
		throw new QuickbuildException(getDescription());
	}

}
