/*
 * Tracks one submitted grid task, pairing each job with the node that runs it and moving jobs from
 * a send queue to a finished set as they report back, fail or are cancelled. batchExecute sends
 * the first jobs, and each jobFinished call sends one more queued job, so only a limited number
 * are in flight at once. get polls until every job is finished and probes nodes about every thirty
 * seconds. On timeout or error it cancels the rest, then reduces the finished jobs into the task
 * result. Both collections are shared by these paths and guarded by the instance lock.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.QuickbuildException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.Validate;
import org.hibernate.internal.util.SerializationHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a grid task that is submitted to grid for execution.<br>
*/
public final class GridTaskFuture<R> {

	private static final Logger logger = LoggerFactory.getLogger(GridTaskFuture.class);

	/**
	 * Milliseconds between remote probes in get; with 100 ms sleeps, a probe runs roughly every
	 * 300 loop passes.
	 */
	private static final long TEST_INTERVAL = 30 * 1000;
	
	private final GridTask<?, R> task;

	/**
	 * Fixed at construction; its key set decides when the task counts as done, and a job's node is
	 * looked up here for sending, probing and notifying.
	 */
	private final Map<GridJob, GridNode> jobNodes;
	
	/**
	 * Jobs not yet sent, taken from the front; a job is removed before it is sent, so it is never
	 * sent twice.
	 */
	private final List<GridJob> unprocessedJobs = new ArrayList<GridJob>();
	
	/**
	 * Jobs that completed, failed or were cancelled; testJobs skips these, and a cancelled queued
	 * job lands here without ever being sent.
	 */
	private final Set<GridJob> finishedJobs = new HashSet<GridJob>();

	private Throwable exception;
	
	/**
	 * Volatile because markHardCancel may run on another thread while get loops; once set, each
	 * later probe in the cancel loop asks nodes to cancel.
	 */
	private volatile boolean hardCancel = false;

	public GridTaskFuture(GridTask<?, R> task, Map<GridJob, GridNode> jobNodes) {
		this.task = task;
		this.jobNodes = jobNodes;
		unprocessedJobs.addAll(jobNodes.keySet());
	}

	/**
	 * Sends up to batchSize queued jobs; e.g. 10 jobs with batchSize 4 sends 4 and leaves 6, each
	 * sent when an earlier job finishes. A size of zero or less sends nothing.
	 */
	synchronized public void batchExecute(int batchSize) {
		int executed = 0;
		while (!unprocessedJobs.isEmpty() && executed < batchSize) {
			execute(unprocessedJobs.remove(0));
			executed++;
		}
	}
	
	/**
	 * The node must echo the job id back. Any failure, including a mismatched id, records the
	 * exception on the job and finishes it without notifying the task, which also sends the next
	 * queued job.
	 */
	private void execute(GridJob job) {
		GridNode node = jobNodes.get(job);
		try {
			byte[] jobBytes = SerializationHelper.serialize(job);
			logger.trace("About to send job (job class: {}, job id: {}, job size: {}, job node: {})...", 
					job.getClass().getName(), job.getId(), jobBytes.length, node.getAddress()+"("+node.getIp()+")");
			
			if (!job.getId().equals(node.getNodeService().executeGridJob(jobBytes, Grid.instance.getLocalNode())))
				throw new QuickbuildException("Failed to submit job '" + job.getId() + "' to node '" + node.getAddress() + "'.");
		} catch (Throwable t) {
			job.setException(t);
			jobFinished(job, false);
		}
	}
	
	/**
	 * Probes each sent, unfinished job on its node; with cancel set, queued jobs go straight to
	 * finished unsent and each probe also requests cancellation.
	 */
	private synchronized void testJobs(boolean cancel) {
		if (cancel) {
			finishedJobs.addAll(unprocessedJobs);
			unprocessedJobs.clear();
		}
		
		for (Map.Entry<GridJob, GridNode> entry: jobNodes.entrySet()) {
			GridJob job = entry.getKey();
			GridNode node = entry.getValue();
			if (!finishedJobs.contains(job) && !unprocessedJobs.contains(job)) {
				String buildId;
				if (job instanceof BuildAwareJob)
					buildId = ((BuildAwareJob)job).getBuild().getId().toString();
				else
					buildId = "N/A";
				
				if (cancel)
					logger.debug("Cancelling job (job id: {}, build id: {}, job node: {})...", job.getId(),  buildId, node.getAddress());

				if (node.getAddress().equals(System.getProperty("DEBUG_JOB_NODE"))) 
					logger.warn("Testing grid job (job node: {}, cancel: {})...", node.getAddress(), cancel);
				
				try {
					// False means the node no longer knows the job, so it is finished with an
					// error.
					if (!node.getNodeService().testGridJob(job.getId(), cancel)) {
						job.setException(new QuickbuildException("Unable to find job '" + job.getId() + "' on node '" + node.getAddress() + "'."));
						logger.error("Unable to find job (job class: {}, job id: {}, build id: {}, job node: {})", job.getClass().getName(), job.getId(), buildId, node.getAddress());
						jobFinished(job, false);
					} else if (cancel) {
						logger.warn("Job still exists on job node and cancel command is issued "
								+ "(job id: {}, build id: {}, job node: {})...", job.getId(), buildId, node.getAddress());
					} else if (node.getAddress().equals(System.getProperty("DEBUG_JOB_NODE"))) {
						logger.warn("Grid job is still alive at node {}", node.getAddress());
					}
					// Reached only after a probe succeeds, which resets the disconnect window.
					job.setLastDisconnectDate(null);
				} catch (Throwable t) {
					if (job.getLastDisconnectDate() == null)
						job.setLastDisconnectDate(new Date());
					Date now = new Date();
					
					// Tolerance is in seconds and zero fails on the first error; e.g. with 60, the
					// first error stamps the date, errors within 60000 ms only warn, and a later
					// one fails the job.
					if (job.getDisconnectToleration() == 0
							|| now.getTime() - job.getLastDisconnectDate().getTime() > job.getDisconnectToleration() * 1000L) {
						logger.error("Error testing job (job class: {}, job id: {}, build id: {}, job node: {})", 
								job.getClass().getName(), job.getId(), buildId, node.getAddress());
						job.setException(new QuickbuildException("Error testing job.", t));
						jobFinished(job, false);
					} else {
						logger.warn("Error testing job (job class: {}, job id: {}, build id: {}, job node: {}), will retry later...", 
								job.getClass().getName(), job.getId(), buildId, node.getAddress());
					}
				}
			}
		}
	}

	public void markHardCancel() {
		this.hardCancel = true;
	}
	
	public Throwable getException() {
		return exception;
	}
	
	public GridTask<?, R> getTask() {
		return task;
	}
	
	/**
	 * True once every assigned job is finished, so a task with no jobs is done at once.
	 */
	private synchronized boolean jobsFinished() {
		return finishedJobs.containsAll(jobNodes.keySet());
	} 

	/**
	 * Wait for the grid task to execute with specified timeout.
	 * @param timeout
	 * 			timeout value in milliseconds, zero means to wait forever until task is finished
	 * @return
	 * 			result of a grid task
	 */
	public R get(long timeout) {
		try {
			// Long.MAX_VALUE means elapsed time can never exceed the limit.
			if (timeout == 0)
				timeout = Long.MAX_VALUE;
			
			long startTime = System.currentTimeMillis();
			long lastTime = startTime;
			
			while (!jobsFinished()) {
				long currentTime = System.currentTimeMillis();
				if (currentTime-startTime > timeout) 
					throw new TimeoutException("Timed out waiting for task completion.");
				if (currentTime-lastTime > TEST_INTERVAL) {
					testJobs(false);
					lastTime = currentTime;
				}
				Thread.sleep(100);
			}
		} catch (Throwable t) {
			// Any failure, including timeout or interrupt, is kept here; the first pass cancels
			// everything, then once a second nodes are probed, re-cancelling only if hardCancel is
			// set or the sleep is interrupted.
			exception = t;
			
			testJobs(true);
			
			while (!jobsFinished()) {
				try {
					Thread.sleep(1000);
					testJobs(hardCancel);
				} catch (InterruptedException e) {
					testJobs(true);
				}
			}
		}
		
		// Reduce sees every finished job, including failed and cancelled ones, whose exceptions
		// the task must handle.
		return task.reduce(finishedJobs);
	}
	
	public R get() {
		return get(0);
	}
	
	synchronized public boolean isJobFinished(String jobId) {
		for (GridJob job: finishedJobs) {
			if (job.getId().equals(jobId))
				return true;
		}
		return false;
	}
	
	/**
	 * Marks a grid job as finished. 
	 * @param job
	 * 			The job that has just finished
	 * @param notifyTask
	 * 			Whether or not to notify task. For testing job, we should not notify task.
	 */
	synchronized public void jobFinished(GridJob job, boolean notifyTask) {
		// A repeated report leaves the set unchanged and skips the task callback, but still sends
		// a queued job.
		if (!finishedJobs.contains(job)) {
			finishedJobs.add(job);
		} else {
			notifyTask = false;
		}
		
		if (notifyTask) {
			GridNode jobNode = jobNodes.get(job);
			Validate.notNull(jobNode);

			String buildId;
			if (job instanceof BuildAwareJob)
				buildId = ((BuildAwareJob)job).getBuild().getId().toString();
			else
				buildId = "N/A";
			
			try {
				logger.debug("Notifying task of job finished (job id {}, build id: {}, job node: {})...", 
						job.getId(), buildId, jobNode.getAddress());
				task.jobFinished(job, jobNode);
				logger.debug("Finished notifying task of job finished (job id {}, build id: {}, job node: {})...", 
						job.getId(), buildId, jobNode.getAddress());
				
			} catch (Throwable t) {
				// Callback errors are only logged, so the job stays finished and the queue still
				// advances.
				logger.error("Error finishing job.", t);
			}
		}
		
		if (!unprocessedJobs.isEmpty()) {
			execute(unprocessedJobs.remove(0));
		}
	}

	synchronized public void setTaskAttribute(String name, String value) {
		task.setAttribute(name, value);
	}
	
}
