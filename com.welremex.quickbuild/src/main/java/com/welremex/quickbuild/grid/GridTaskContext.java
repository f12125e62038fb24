package com.welremex.quickbuild.grid;

import java.io.Serializable;
import java.util.UUID;

/**
 * Provides context to grid task so that task related data can be exchanged between server and agents.  
 */
public class GridTaskContext implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private UUID taskId;
	
	private GridNode taskNode;
	
	public GridTaskContext(UUID taskId, GridNode taskNode) {
		this.taskId = taskId;
		this.taskNode = taskNode;
	}

	public UUID getTaskId() {
		return taskId;
	}

	public void setTaskId(UUID taskId) {
		this.taskId = taskId;
	}

	public GridNode getTaskNode() {
		return taskNode;
	}

	public void setTaskNode(GridNode taskNode) {
		this.taskNode = taskNode;
	}

}
