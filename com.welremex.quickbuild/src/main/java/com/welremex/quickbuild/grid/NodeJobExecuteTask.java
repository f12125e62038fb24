/*
 * Grid task that runs one NodeJob class on one chosen node and returns its result. map builds a
 * single job bound to the node named in the argument, and reduce either returns that job's result
 * or rethrows its failure. The attribute and per-job callbacks do nothing.
 */
package com.welremex.quickbuild.grid;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NodeJobExecuteTask extends GridTask<NodeJobExecuteTask.NodeJobExecuteInfo, Serializable> {

	/**
	 * Argument to map: target node, the NodeJob class to instantiate there, and its parameters.
	 */
	public static class NodeJobExecuteInfo {
		private final GridNode jobNode;
		
		private final Class<? extends NodeJob> nodeJobClass;
		
		private final Serializable[] jobParams;
		
		public NodeJobExecuteInfo(GridNode jobNode, Class<? extends NodeJob> nodeJobClass, Serializable[] jobParams) {
			this.jobNode = jobNode;
			this.nodeJobClass = nodeJobClass;
			this.jobParams = jobParams;
		}

		public GridNode getJobNode() {
			return jobNode;
		}

		public Class<? extends NodeJob> getNodeJobClass() {
			return nodeJobClass;
		}

		public Serializable[] getJobParams() {
			return jobParams;
		}
	}
	
	@Override
	protected Map<? extends GridJob, GridNode> map(NodeJobExecuteInfo arg) {
		Map<GridJob, GridNode> map = new HashMap<>();
		map.put(new NodeJobExecuteJob(getId(), arg.getNodeJobClass(), arg.getJobParams()), arg.getJobNode());
		return map;
	}

	@Override
	public void setAttribute(String name, String value) {
	}

	@Override
	public void jobFinished(GridJob job, GridNode node) {
	}

	@Override
	protected Serializable reduce(Collection<GridJob> jobs) {
		// map creates exactly one job, so the first element is that job.
		NodeJobExecuteJob reducedJob = (NodeJobExecuteJob) jobs.iterator().next();
		
		if (reducedJob.getException() != null)
			throw new RuntimeException("Error executing node job execute job.", reducedJob.getException());
		
		return reducedJob.getResult();
	}

}
