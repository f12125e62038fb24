/*
 * Empties a directory by deleting it, then recreating it at the same path.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.Serializable;

public class CleanDirJob implements NodeJob {

	@Override
	public Serializable execute(Serializable... params) {
		File dirFile = new File((String) params[0]);
		FileUtils.deleteDir(dirFile);
		System.gc();
		
		try {
			// An interrupt during this pause is swallowed, so recreation still proceeds.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		
		// recreate the dir
		FileUtils.createDir(dirFile);

		return null;
	}   

}
