/*
 * A serializable unit of work that runs on one node on behalf of a task held by another node. run
 * registers the job with the Grid and starts a watcher on the shared executor. The watcher polls
 * the task node every 30 seconds and calls cancel, which interrupts the job thread, if the task
 * node drops the job or stays unreachable too long. After execute, the job thread and the watcher
 * hand off through a shared AtomicInteger. The serialized job, including any caught exception, is
 * then sent back to the task node, cleanup runs, and the job is unregistered.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.Quickbuild;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.internal.util.SerializationHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GridJob implements Serializable, Runnable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Milliseconds between watcher polls, here 30 seconds.
	 */
	private static final long TEST_INTERVAL = 30000L;
	
	private static final Logger logger = LoggerFactory.getLogger(GridJob.class);
	
	/**
	 * Fixed at construction and serialized with the job, so equals and hashCode match across
	 * copies.
	 */
	private String id = UUID.randomUUID().toString();
	
	/**
	 * Start of the current run of failed polls; null while the task node answers.
	 */
	private Date lastDisconnectDate;
	
	private String taskId;
	
	/**
	 * Transient, so it is null after deserialization and must be set before run or
	 * setTaskAttribute.
	 */
	private transient GridNode taskNode;
	
	private transient Thread thread;
	
	/**
	 * Holds whatever execute threw, so the failure reaches the task node inside the serialized
	 * job.
	 */
	private Throwable exception;
	
	public GridJob(String taskId) {
		this.taskId = taskId;
	}
	
	public String getId() {
		return id;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public GridNode getTaskNode() {
		return taskNode;
	}

	public void setTaskNode(GridNode taskNode) {
		this.taskNode = taskNode;
	}

	protected abstract void execute();
	
	protected void cleanup() {
	}
	
	/**
	 * In seconds; zero cancels the job on the first failed poll.
	 */
	protected int getDisconnectToleration() {
		return 0;
	}

	public Date getLastDisconnectDate() {
		return lastDisconnectDate;
	}

	public void setLastDisconnectDate(Date lastDisconnectDate) {
		this.lastDisconnectDate = lastDisconnectDate;
	}

	@Override
	public final void run() {
		// Clears a stale interrupt left on a pooled thread so it cannot abort this job at once.
		Thread.interrupted(); // clear interrupt flag
		setThread(Thread.currentThread());
		
		// register the job as running
		Grid.instance.addJob(this);
		
		try {
			logger.debug("Executing job {}...", getId());

			// 1: watching, 2: job finished, 3: watcher stopped
			final AtomicInteger state = new AtomicInteger(1);
			
			Quickbuild.getInstance().getExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					// The watcher holds the monitor, but wait releases it, so the job thread can
					// set state 2 and notify to wake it early instead of waiting the full
					// interval.
					synchronized (state) {
						while (true) {
							if (state.get() != 1)
								break;
								
							try {
								if (!taskNode.getNodeService().isGridJobActive(taskId, getId())) {
									logger.warn("Job entry no longer exists at task node '{}', will cancel running job...", taskNode.getAddress());
									cancel();
								}
								// A successful poll ends any disconnect streak.
								setLastDisconnectDate(null);
							} catch (Exception e) {
								if (getLastDisconnectDate() == null)
									setLastDisconnectDate(new Date());
								
								Date current = new Date();
								
								// a toleration of zero cancels the job on the first connection error
								if (getDisconnectToleration()==0 || current.getTime() - getLastDisconnectDate().getTime() > getDisconnectToleration()*1000L) {
									logger.error("Error connecting task node '" + taskNode.getAddress() + "', will cancel running job...", e);
									cancel();
								} else {
									logger.warn("Error connecting task node '" + taskNode.getAddress() + "', will retry later...", e);
								}
				    		} finally {
								try {
									state.wait(TEST_INTERVAL);
								} catch (InterruptedException e) {
								}
							}
						}
						// State 3 tells the job thread the watcher has left its loop.
						state.set(3);
						state.notify();
					}
				}
				
			});
			
			try {
				execute();
			} catch (Throwable t) {
				exception = t;
			} finally {
				logger.trace("Waiting for task watcher to complete (job class: {}, job id: {}, task node: {})...", 
						getClass().getName(), getId(), getTaskNode().getAddress());
				
				synchronized (state) {
					// Waits in 10 ms steps until the watcher reaches state 3, so no cancel can
					// interrupt this thread during the finish notice or cleanup.
					state.set(2);
					state.notify();
					while (true) {
						if (state.get() != 3) {
							try {
								state.wait(10L);
							} catch (InterruptedException e) {
							}
						} else {
							break;
						}
					}
				}
			}
							
			try {
				logger.trace("Notifying task node of job finishing (job class: {}, job id: {}, task node: {})...", 
						getClass().getName(), getId(), getTaskNode().getAddress());
				GridNode localNode = Grid.instance.getLocalNode();
				// A failure to report is logged, not thrown, and cleanup still runs.
				getTaskNode().getNodeService().gridJobFinished(
						SerializationHelper.serialize(this), 
						localNode.getAddress());
			} catch (Throwable t) {
				logger.error(String.format("Error notifying task node of job finishing (job class: %s, job id: %s, task node: %s)", 
						getClass().getName(), getId(), getTaskNode().getAddress()), t);
			} finally {
				cleanup();
			}
		} catch (Throwable t) {
			logger.error("Error executing job '" + getId() + "'.", t);
		} finally {
			// Clearing the thread also clears the interrupt flag, so a late cancel does not leak
			// into the pooled thread's next work.
			Grid.instance.removeJob(getId());
			logger.trace("Finished execution of job (job class: {}, job Id: {})...", 
					getClass().getName(), getId());
			setThread(null);
		}
	}
	
	/**
	 * Synchronized with setThread, so once the thread is cleared cancel does nothing.
	 */
	public synchronized void cancel() {
		if (thread != null) {
			if (logger.isTraceEnabled())
				logger.trace("Stack trace while interrupting thread '" + thread + "'", new Throwable());
			
			thread.interrupt();
		}
	}

	public synchronized void setThread(Thread thread) {
		this.thread = thread;

		if (this.thread == null)
			Thread.interrupted();
	}
	
	public void setTaskAttribute(String name, String value) {
		taskNode.getNodeService().setTaskAttribute(taskId, name, value);
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GridJob))
			return false;
		
		if (this == other)
			return true;
		
		GridJob otherJob = (GridJob) other;
		// Identity equality applies only when both ids are null.
		if (this.getId() == null && otherJob.getId() == null)
			return super.equals(other);
		else
			return new EqualsBuilder().append(this.getId(), otherJob.getId()).isEquals();
	}

	@Override
	public int hashCode() {
		if (this.getId() == null)
			return super.hashCode();
		else
			return new HashCodeBuilder(17, 37).append(this.getId()).toHashCode();
	}

}
