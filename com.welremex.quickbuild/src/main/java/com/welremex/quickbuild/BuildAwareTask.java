/*
 * A grid task tied to a build on the requesting side. When each job finishes, it pulls the job's
 * log file from the node that ran it, appends it to the build's logger and deletes the local copy.
 * It also applies build version updates that jobs send as attributes.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTask;
import com.welremex.quickbuild.log.BuildLogger;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

public abstract class BuildAwareTask<T, R> extends GridTask<T, R> {
	
	private Build build;
	
	public BuildAwareTask(Build build) {
		this.build = build;
	}

	@Override
	public void jobFinished(GridJob job, GridNode node) {
		BuildAwareJob buildAwareJob = (BuildAwareJob) job;
		GridNode localNode = Grid.instance.getLocalNode();
		
		// This uses the same name as BuildAwareJob.getLogName, so the local path matches the file
		// the job wrote.
		File jobLogFile = new File(Bootstrap.getTempDir(), buildAwareJob.getLogName());
		try {
			// A job that ran on this node already wrote its log here, so the transfer is skipped.
			if (!node.getId().equals(localNode.getId())) { 
				Grid.instance.transferFile(
						node, 
						buildAwareJob.getLogDir() + "/" + jobLogFile.getName(), 
						localNode, 
						jobLogFile.getAbsolutePath(), 
						null, null);
			}
			
			BuildLogger logger = build.getLogger();
			if (logger != null && jobLogFile.exists())
				logger.append(jobLogFile);
		} finally {
			// Deleting in finally removes the copy even if the transfer or the append throws.
			if (jobLogFile.exists())
				FileUtils.deleteFile(jobLogFile);
		}
	}
	
	public Build getBuild() {
		return build;
	}
	
	@Override
	public void setAttribute(String name, String value) {
		// Other attribute names are ignored. Subclasses override buildVersionChanged to react
		// after the version is set.
		if (name.equals(BuildAwareJob.BUILDVERSION_ATTRNAME)) {
			build.setVersion(value);
			buildVersionChanged();
		}
	}
	
	protected void buildVersionChanged() {
	}
}
