package com.welremex.quickbuild.addons.jira.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The changesets of an issue on one server, each with the builds containing it. A modifiable list.
 */
public class IssueChanges extends ArrayList<IssueChange> {

	private static final long serialVersionUID = 1L;

	public IssueChanges(Collection<IssueChange> changes) {
		super(changes);
	}
}
