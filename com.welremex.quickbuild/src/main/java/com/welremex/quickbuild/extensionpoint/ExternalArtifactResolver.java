/*
 * Serializable resolver giving the external artifact directory for a build.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Build;

import java.io.Serializable;

public interface ExternalArtifactResolver extends Serializable {
	String getExternalArtifactDir(Build build);
}
