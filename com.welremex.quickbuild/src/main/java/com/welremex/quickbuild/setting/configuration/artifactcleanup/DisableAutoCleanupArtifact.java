/*
 * Artifact cleanup strategy with no settings whose getCount always returns 0, so artifacts are
 * never cleaned automatically.
 */
package com.welremex.quickbuild.setting.configuration.artifactcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;

@Editable(name="Do not clean up artifacts automatically", order=300)
@ScriptApi
public class DisableAutoCleanupArtifact extends ArtifactCleanupStrategy {

	private static final long serialVersionUID = 1L;

	@Override
	public int getCount() {
		return 0;
	}

}
