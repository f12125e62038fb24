/*
 * Lists files published by a build over REST at /files. Given a build id and an optional relative
 * path, it returns the name, size, modification time and directory flag of each entry in a
 * directory, or of a single file. The caller needs permission on the build's configuration, and
 * any path containing ".." is rejected.
 */
package com.welremex.quickbuild.rest.resources;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.FileInfo;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/files")
public class FileResource {

	@GET
	public List<FileInfo> list(@QueryParam("build_id")Long buildId, @QueryParam("path")String path) {
		// build_id is required, and a missing one fails here before any load.
		Preconditions.checkNotNull(buildId);
		Build build = BuildManager.instance.load(buildId);

		if (!SecurityHelper.hasPermission(build.getConfiguration())) {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		} else if (path != null && path.contains("..")) {
			throw new QuickbuildException("Path parameter is not allowed to contain '..'");
		} else {
			// Without a path the publish directory itself is listed. A missing target yields null
			// rather than an empty list, while an existing file yields a one-element list.
			File destFile = null;
			if (path != null)
				destFile = new File(build.getPublishDir(), path);
			else
				destFile = build.getPublishDir();

			if (destFile.exists()) {
				List<FileInfo> files = new ArrayList<FileInfo>();
				if (destFile.isDirectory()) {
					for (File each: destFile.listFiles()) {
						FileInfo info = new FileInfo();
						info.setDirectory(each.isDirectory());
						info.setLastModified(each.lastModified());
						info.setName(each.getName());
						info.setSize(each.length());
						files.add(info);
					}
				} else {
					FileInfo info = new FileInfo();
					info.setDirectory(false);
					info.setLastModified(destFile.lastModified());
					info.setName(destFile.getName());
					info.setSize(destFile.length());
					files.add(info);
				}
				return files;
			} else {
				return null;
			}
		}
	}

}
