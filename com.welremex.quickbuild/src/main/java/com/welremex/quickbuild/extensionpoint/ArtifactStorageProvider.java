/*
 * Plugin point naming an ArtifactStorage class, which is also reported as its TypeProvider type
 * class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;

public abstract class ArtifactStorageProvider implements TypeProvider {
	public abstract Class<? extends ArtifactStorage> getArtifactStorageClass();

	/**
	 * Final, so this always returns getArtifactStorageClass unchanged.
	 */
	public final Class<? extends TypeInstance> getTypeClass() {
		return getArtifactStorageClass();
	}
}
