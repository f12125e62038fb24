/*
 * Grid job that, on the node it runs on, creates the configuration's workspace, takes repository
 * snapshots and decides whether the build is necessary, keeping that verdict for the owning task
 * to read afterwards. The build stays on the thread's context only while the job executes, and is
 * popped even when a step throws.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckConditionJob extends GridJob {
	
	private static final Logger logger = LoggerFactory.getLogger(CheckConditionJob.class);
	
	private Build build;
	
	private boolean necessary;
	
	public CheckConditionJob(String taskId, Build build) {
		super(taskId);
		
		this.build = build;
	}

	@Override
	protected void execute() {
		Configuration configuration = build.getConfiguration();
		Context.push(build);
		try { 
			FileUtils.createDir(configuration.getWorkspaceDir());
			
			logger.info("Taking repository snapshots...");
			configuration.takeSnapshot();
			
			if (build.getRequest().isRespectBuildCondition()) {
				logger.info("Evaluating build condition...");
				necessary = configuration.isBuildNecessary();
			} else {
				// A request that does not respect the build condition is always treated as
				// necessary, and the condition is not evaluated.
				necessary = true;
			}
		} finally {
			Context.pop();
		}
	}

	public Build getBuild() {
		return build;
	}
	
	public boolean isNecessary() {
		return necessary;
	}
	
}
