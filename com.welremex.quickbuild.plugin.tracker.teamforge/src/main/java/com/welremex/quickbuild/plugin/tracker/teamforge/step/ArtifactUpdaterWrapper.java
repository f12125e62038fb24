/*
 * Holds one ArtifactUpdater as a serializable, editable bean property, so a list of these wrappers
 * can carry a list of updaters; NotNull on the getter requires one to be chosen.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater.ArtifactUpdater;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class ArtifactUpdaterWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArtifactUpdater updater;

	@Editable(name="Artifact Updater")
	@NotNull
	public ArtifactUpdater getUpdater() {
		return updater;
	}

	public void setUpdater(ArtifactUpdater updater) {
		this.updater = updater;
	}
	
}
