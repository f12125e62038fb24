/*
 * Decides on the local node whether a step runs and, if so, waits for it. Dirty flags on the
 * build's variables and repositories are cleared first, so the parent task's merge can tell which
 * ones this step changed. When the step's condition holds, a StepExecutionTask is started on the
 * grid and awaited within the step's timeout; otherwise the server is told the step was skipped.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridTaskFuture;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.StepRuntime.Status;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.concurrent.TimeoutException;

public class StepProcessJob extends StepAwareJob {

	private static final long serialVersionUID = 1L;

	public StepProcessJob(String taskId, Build build, StepPath stepPath) {
		super(taskId, build, stepPath);
	}

	@Override
	protected void executeStepAwareJob() {
		Step step = getStep();
		
		for (VariableWrapper var: Context.getBuild().getVariables().values())
			var.setDirty(false);

		for (Repository<?> repository: Context.getBuild().getRepositoryCache().values())
			if (repository != null)
				repository.setDirty(false);
		
		Context.getLogger().info("Checking step execute condition...");
		
		if (step.shouldExecute()) { 				
			Context.getLogger().info("Step execute condition satisfied, executing...");
			GridTaskFuture<Void> taskFuture;
			try {
				// If the task cannot be started, the step is reported as skipped before the error
				// propagates as an unchecked exception.
				taskFuture = Grid.instance.execute(new StepExecutionTask(Context.getBuild()), step.getPath());
			} catch (Exception e) {
				Quickbuild.getServerService().stepSkipped(getBuild().getId(), step.getPath());
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
			
			// The timeout is seconds held as a string; 0 waits without limit, 30 waits 30000 ms,
			// and a non-numeric value throws NumberFormatException.
			int timeoutInt = Integer.parseInt(step.getTimeout());
			if (timeoutInt == 0) {
				taskFuture.get();
			} else {
				taskFuture.get(timeoutInt * 1000);
				
				// After the timed wait, an exception stored on the future marks the step TIMEOUT
				// when it is a TimeoutException and CANCELLED otherwise.
				if (taskFuture.getException() != null) {
	  				if (taskFuture.getException() instanceof TimeoutException)
						step.setStatus(Status.TIMEOUT);
	  				else 
	  					step.setStatus(Status.CANCELLED);
				}
			}
		} else {
			Context.getLogger().info("Step execute condition not satisfied, step will be skipped.");
			Quickbuild.getServerService().stepSkipped(getBuild().getId(), step.getPath());
		} 
	}

}
