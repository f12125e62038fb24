/*
 * Deletes the directory named by the first job parameter, a path string, and returns null.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.Serializable;

public class DeleteDirJob implements NodeJob {

	@Override
	public Serializable execute(Serializable... params) {
		File dirFile = new File((String) params[0]);
		FileUtils.deleteDir(dirFile);

		return null;
	}   

}
