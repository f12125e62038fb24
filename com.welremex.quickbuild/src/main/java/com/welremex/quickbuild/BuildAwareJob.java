/*
 * A grid job bound to a build. execute gives the job a logger and runs the subclass's
 * executeBuildAwareJob with the build pushed on Context. The logger is either the task's own
 * logger, when the log levels match, or a file named by getLogName in the temp dir.
 * BuildAwareTask.jobFinished later fetches that file, appends it to the build log and deletes it,
 * and cleanup deletes it here. fetchInputFiles and sendOutputFiles resolve directories against the
 * task node's and the local workspace, then call Grid.transferFiles. buildVersionChanged sends the
 * build version back as a task attribute, which BuildAwareTask.setAttribute applies to its build.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTaskFuture;
import com.welremex.quickbuild.log.BuildLogger;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.step.FileTransferOption;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

public abstract class BuildAwareJob extends GridJob {

	private static final long serialVersionUID = 1L;

	/**
	 * BuildAwareTask.setAttribute matches on this same name, which links the two sides.
	 */
	public static final String BUILDVERSION_ATTRNAME = "buildVersion";
	
	private Build build;

	/**
	 * Recorded at the start of execute so that getLogDir reports the directory where this job's
	 * log file is written.
	 */
	private String logDir;
	
	public BuildAwareJob(String taskId, Build build) {
		super(taskId);

		this.build = build;
	}

	public Build getBuild() {
		return build;
	}

	/**
	 * BuildAwareTask.jobFinished builds the same name to locate the file. For example, a job with
	 * id 42 gives "job_42.log".
	 */
	public String getLogName() {
		return "job_" + getId() + ".log";
	}
	
	protected Log.LogLevel getLogLevel() {
		return build.getConfiguration().findLogLevel(build);		
	}
	
	@Override
	protected void execute() {
		logDir = Bootstrap.getTempDir().getAbsolutePath();
		build.setJob(this);

		BuildLogger taskLogger = null;

		// A non-null future makes the task's build logger available as a candidate for reuse.
		GridTaskFuture<?> taskFuture = Grid.instance.getTaskFuture(getTaskId());
		if (taskFuture != null) {
			BuildAwareTask task = (BuildAwareTask) taskFuture.getTask();
			taskLogger = task.getBuild().getLogger();
		}

		// The log level is looked up with the build pushed on Context. The finally pops it so the
		// stack stays balanced even if the lookup throws.
		Context.push(build);
		Log.LogLevel jobLogLevel;
		try {
			jobLogLevel = getLogLevel();
		} finally {
			Context.pop();
		}
		
		BuildLogger jobLogger;
		// When the levels match, output goes straight into the task's logger. jobLogger stays
		// null, so no job log file is created and the shared logger is not closed below.
		if (taskLogger != null && jobLogLevel == taskLogger.getLogLevel()) {
			jobLogger = null;
			build.setLogger(taskLogger);
		} else {
			jobLogger = new BuildLogger(getLogFile(), jobLogLevel);
			build.setLogger(jobLogger);
		}
		
		// The build is pushed a second time for the duration of the subclass work.
		Context.push(build);
		try {
			executeBuildAwareJob();
		} finally {
			Context.pop();
			
			// Only a logger created by this job is closed. A reused task logger belongs to the
			// task's build.
			if (jobLogger != null)
				jobLogger.close();
		}
	}

	private File getLogFile() {
		return new File(Bootstrap.getTempDir(), getLogName());
	}
	
	@Override
	protected void cleanup() {
		File logFile = getLogFile();
		if (logFile.exists())
			FileUtils.deleteFile(logFile);
	}
	
	public void fetchInputFiles(FileTransferOption option) {
		Configuration configuration = getBuild().getConfiguration();
		GridNode localNode = Quickbuild.getInstance(Grid.class).getLocalNode();

		// The remote source is checked by the task node's own isAbsolute rule, not by local File.
		// A relative path is appended to that node's workspace for the configuration, for example
		// "target" gives "<workspace>/target". A null path means the workspace itself.
		String remoteDir;
		if (option.getSrcPath() != null) {
			if (getTaskNode().isAbsolute(option.getSrcPath())) {
				remoteDir = option.getSrcPath();
			} else {
				remoteDir = getTaskNode().getWorkspaceDir(configuration.getId());
				remoteDir += "/" + option.getSrcPath();
			}
		} else {
			remoteDir = getTaskNode().getWorkspaceDir(configuration.getId());
		}

		// The local destination is resolved with java.io.File against the local configuration
		// workspace.
		String localDir;
		if (option.getDestPath() != null) {
			if (new File(option.getDestPath()).isAbsolute()) {
				localDir = option.getDestPath();
			} else {
				localDir = configuration.getWorkspaceDir().getAbsolutePath();
				localDir += "/" + option.getDestPath();
			}
		} else {
			localDir = configuration.getWorkspaceDir().getAbsolutePath();
		}

		// Files flow from the task node into the local node.
		Grid.instance.transferFiles(getTaskNode(), remoteDir, option.getFilePatterns(), localNode, localDir, option.isCompress(), false, null, null);
	}
	
	public void sendOutputFiles(FileTransferOption option) {
		GridNode localNode = Quickbuild.getInstance(Grid.class).getLocalNode();
		Configuration configuration = getBuild().getConfiguration();
		
		// This mirrors fetchInputFiles: the source is resolved locally and the destination on the
		// task node.
		String localDir;
		if (option.getSrcPath() != null) {
			if (new File(option.getSrcPath()).isAbsolute()) {
				localDir = option.getSrcPath();
			} else {
				localDir = configuration.getWorkspaceDir().getAbsolutePath();
				localDir += "/" + option.getSrcPath();
			}
		} else {
			localDir = configuration.getWorkspaceDir().getAbsolutePath();
		}
		
		String remoteDir;
		if (option.getDestPath() != null) {
			if (getTaskNode().isAbsolute(option.getDestPath())) {
				remoteDir = option.getDestPath();
			} else {
				remoteDir = getTaskNode().getWorkspaceDir(configuration.getId());
				remoteDir += "/" + option.getDestPath();
			}
		} else {
			remoteDir = getTaskNode().getWorkspaceDir(configuration.getId());
		}

		// Files flow from the local node to the task node.
		Grid.instance.transferFiles(localNode, localDir, option.getFilePatterns(), getTaskNode(), remoteDir, option.isCompress(), false, null, null);
	}
	
	public String getLogDir() {
		return logDir;
	}

	protected abstract void executeBuildAwareJob();

	/**
	 * This reports the current build version to the task side, where setAttribute copies it into
	 * the task's build.
	 */
	public void buildVersionChanged() {
		setTaskAttribute(BUILDVERSION_ATTRNAME, build.getVersion());
	}
}
