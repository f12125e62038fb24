/*
 * A local change whose stored copies sit under changeStoreDir at the depot path minus its first
 * character, e.g. //depot/a.c to depot/a.c.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.repositorysupport.LocalChange;

import java.io.File;

public class PerforceLocalChange extends LocalChange {

	private static final long serialVersionUID = 1L;

	public File getStoredFile(File changeStoreDir, String path) {
		return new File(changeStoreDir, path.substring(1));
	}
	
}
