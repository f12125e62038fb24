/*
 * Artifact provider for keys typed in by the user as a space-separated list, with parsing left to
 * the shared base class.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractSpecifiedIssueProvider;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Artifacts with specified id", order=30)
public class SpecifiedArtifactsProvider extends AbstractSpecifiedIssueProvider implements ArtifactProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Overridden only to attach this plugin's label and validation; the value is the base class's
	 * unchanged.
	 */
	@Override
	@Editable(name="Artifact Ids", description="Specified artifact ids, space to separate each other.")
	@NotEmpty
	@Scriptable
	public String getList() {
		return super.getList();
	}
	
}
