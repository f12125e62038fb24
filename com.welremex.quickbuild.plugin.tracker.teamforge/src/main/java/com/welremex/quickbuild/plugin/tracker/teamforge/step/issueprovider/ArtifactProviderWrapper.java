/*
 * Serializable holder for one artifact provider, so that a step can keep the selected provider as
 * one required, editable property.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ArtifactProviderWrapper implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private ArtifactProvider provider;

	/**
	 * Validation rejects a null provider.
	 */
	@Editable(name="Artifact Provider")
	@NotNull
	public ArtifactProvider getProvider() {
		return provider;
	}

	public void setProvider(ArtifactProvider provider) {
		this.provider = provider;
	}

}
