/*
 * Artifact storage that keeps artifacts on the server node. Download and upload move files between
 * the server's publish directory for the build and the local grid node through Grid.transferFiles.
 * URL methods build server-relative links, and cleanup deletes files on disk through the build's
 * directories.
 */
package com.welremex.quickbuild.setting.configuration.artifactstorage;

import com.google.common.base.Charsets;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.wicket.request.Url;

@Editable(name="Store artifacts on server", order=100)
public class ServerArtifactStorage extends ArtifactStorage {

	private static final long serialVersionUID = 1L;

	@Override
	public String getUrl(Build build, String artifactFile) {
		// Appends the artifact path after the build's latest-aware id, once it has been parsed and
		// rendered by Wicket's Url with UTF-8.
		return "/download/" + build.getLatestAwareId() 
				+ "/" +  Url.parse(artifactFile, Charsets.UTF_8).toAbsoluteString(Charsets.UTF_8);
	}

	@Override
	public String getUrl(Build build, String artifactDir, String artifactPatterns,
			boolean compress) {
		try {
			// Directory and patterns are form-encoded, so "a b" becomes "a+b"; the id and the
			// compress flag are appended as they are, for example "&compress=true".
			return "/batch_download?" 
					+ "build_id" + "=" + build.getLatestAwareId() + "&"
					+ "src_path" + "=" + URLEncoder.encode(artifactDir, "UTF-8") + "&"
					+ "file_patterns" + "=" + URLEncoder.encode(artifactPatterns, "UTF-8") + "&"
					+ "compress" + "=" + compress;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this wrapping into an unchecked
			// exception is not expected to run.
			throw new RuntimeException(e);
		} 
	}

	@Override
	public void download(Build build, String artifactDir, String artifactPatterns,
			File destDir, boolean compress) {
		// Pulls files from the server node's publish directory for this build, under artifactDir,
		// into destDir on the local node.
		GridNode serverNode = Grid.instance.getServerNode();
		String buildPublishDir = serverNode.getNodeService().getBuildPublishDir(build.getId());
		// An empty artifactDir, as the base single-file upload passes for a bare file name, gives
		// "<publishDir>/" with a trailing slash.
		Grid.instance.transferFiles(serverNode, buildPublishDir+"/"+artifactDir, 
				artifactPatterns, Grid.instance.getLocalNode(), destDir.getAbsolutePath(), 
				compress, false, null, null);
	}

	@Override
	public void upload(File srcDir, String srcPatterns, Build build,
			String artifactDir, boolean compress, boolean failUponDuplication) {
		GridNode serverNode = Grid.instance.getServerNode();
		String buildPublishDir = serverNode.getNodeService().getBuildPublishDir(build.getId());
		// Same path as download with the direction reversed: the local srcDir is the source, and
		// the caller's compress and duplication flags are passed on.
		Grid.instance.transferFiles(Grid.instance.getLocalNode(), srcDir.getAbsolutePath(), 
				srcPatterns, serverNode, buildPublishDir + "/" + artifactDir, 
				compress, failUponDuplication, null, null);
	}

	/**
	 * Files are copied straight into the build's publish directory, the way builds publish.
	 */
	@Override
	public BatchSupport getBatchSupport() {
		return new BatchSupport() {

			@Override
			public void upload(File srcDir, String srcPatterns, Build build, String artifactDir) {
				// Batch upload is the regular upload with compression off and duplicates not
				// treated as failures.
				ServerArtifactStorage.this.upload(srcDir, srcPatterns, build, artifactDir, false, false);
			}
			
		};
	}

	@Override
	public void cleanupArtifacts(Build build, String filePatterns) {
		// Deletes pattern matches under the build's artifacts directory, which is a different
		// location from the publish directory that upload and download use.
		FileUtils.deleteFiles(build.getArtifactsDir(), filePatterns);
	}

	@Override
	public void deletePublishes(Build build) {
		// Deletes the build's whole publish directory, not just the files that match patterns.
		FileUtils.deleteDir(build.getPublishDir());
	}

}
