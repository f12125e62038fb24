package com.welremex.quickbuild.grid;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Provides unit of work to be handled in the grid.
 * 
 * @param <T>
 * 			Type of setup passed to this task.
 * @param <R>
 * 			Type of the returning result of the task.
 */
public abstract class GridTask<T, R> {
	
	private String id = UUID.randomUUID().toString();
	
	/**
	 * Get id of the task.
	 * 
	 * @return
	 * 			Id of the task.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Map the task to jobs so that the grid can execute it. The ways various jobs are assigned to 
	 * nodes will determine the efficiency of this map-reduce. General guideline here is to try to make
	 * jobs to have similar load and involve as less disk/network i/o as possible. 
	 * 
	 * @param setup
	 * 		Task setup.
	 * @return
	 * 		Collection of jobs and their assigned nodes. These jobs will then be submitted to the grid for
	 * 		execution.
	 */
	protected abstract Map<? extends GridJob, GridNode> map(T setup);
	
	/**
	 * Receiving progress updates from jobs of the task.
	 * 
	 * @param name
	 * 			Name of the attribute.
	 * @param value
	 * 			Value of the attribute.
	 */
	public abstract void setAttribute(String name, String value);
	
	/**
	 * Progress function to notify job finished event.
	 * 
	 * @param job
	 * 			The job finished.
	 * @param node
	 * 			The node where the job runs.
	 */
	public abstract void jobFinished(GridJob job, GridNode node);
	
	/**
	 * Reduce results aggregated from multiple grid nodes. There will be apparent costs to aggregate
	 * multiple results (disk and network i/o), so results should be compressed as much as possible
	 * before transferring to the submitter.
	 *  
	 * @param jobs
	 * 			Collection of jobs after remote execution.
	 * @return
	 * 			Final result.
	 */
	protected abstract R reduce(Collection<GridJob> jobs);
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GridTask)) {
			return false;
		}
		if (this == other) {
			return true;
		}
		GridTask<?, ?> otherTask = (GridTask<?, ?>) other;
		if (this.getId() == null && otherTask.getId() == null) {
			return super.equals(other);
		}
		return new EqualsBuilder().
				append(this.getId(), otherTask.getId()).
				isEquals();
	}

	@Override
	public int hashCode() {
		if (this.getId() == null) {
			return super.hashCode(); 
		} else {
			return new HashCodeBuilder(17, 37).
					append(this.getId()).
					toHashCode();
		}
	}
}
