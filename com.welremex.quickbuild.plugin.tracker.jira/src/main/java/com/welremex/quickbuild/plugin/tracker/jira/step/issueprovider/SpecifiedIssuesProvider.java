/*
 * Supplies keys from an explicitly listed set, with all behaviour inherited from the base
 * provider; this subclass only adds it to the JIRA provider choices.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractSpecifiedIssueProvider;

@Editable(name="Issues with specified keys", order=30)
public class SpecifiedIssuesProvider extends AbstractSpecifiedIssueProvider implements JiraIssueProvider {

	private static final long serialVersionUID = 1L;

}
