/*
 * Reads and writes a configuration's changesets, keyed by configuration id, under a changes
 * directory.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.repositorysupport.Changeset;

import java.util.List;

public interface ChangesRecorder {
	List<? extends Changeset> read(Long configId, String changesDir);
	void write(Long configId, String changesDir, List<Changeset> changesets);
}
