package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.Serializable;

public class NodeJobExecuteJob extends GridJob {
	
	private Class<? extends NodeJob> nodeJobClass;
	
	private Serializable[] params;
	
	private Serializable result;
	
	public NodeJobExecuteJob(String taskId, Class<? extends NodeJob> nodeJobClass, Serializable[] params) {
		super(taskId);
		
		this.nodeJobClass = nodeJobClass;
		this.params = params;
	}

	@Override
	protected void execute() {
		try {
			result= nodeJobClass.newInstance().execute(params);

			// we do not need to keep the following fields to avoid saving 
			// them back to master node when job is finished
			nodeJobClass = null;
			params = null;
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	public Serializable getResult() {
		return result;
	}

}
