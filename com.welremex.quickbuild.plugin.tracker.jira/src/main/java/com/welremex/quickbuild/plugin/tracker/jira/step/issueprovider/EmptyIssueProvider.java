/*
 * Issue provider that always yields no keys, so a step can be configured to update nothing.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;

import java.util.Collections;
import java.util.Set;

@Editable(name="Do not update issues", order=100)
public class EmptyIssueProvider implements JiraIssueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getIssueKeys() {
		// Shared immutable empty set; callers must not add to it.
		return Collections.emptySet();
	}

}
