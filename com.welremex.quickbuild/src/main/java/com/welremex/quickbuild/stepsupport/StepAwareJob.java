package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;

import org.apache.commons.lang.Validate;

/**
 * Grid job running against a step of a build. The step is pushed into the context while 
 * the job executes.
 */
public abstract class StepAwareJob extends BuildAwareJob {

	private static final long serialVersionUID = 1L;

	private StepPath stepPath;
	
	public StepAwareJob(String taskId, Build build, StepPath stepPath) {
		super(taskId, build);
		
		this.stepPath = stepPath;
	}

	public StepPath getStepPath() {
		return stepPath;
	}
	
	/**
	 * Get the step of this job. The step is looked up from the build by path, so all calls 
	 * in one build return the same instance.
	 */
	public Step getStep() {
		Step step = getBuild().getStep(stepPath);
		Validate.notNull(step, "Step '" + stepPath + "' not found.");
		step.setJob(this);
		return step;
	}
	
	@Override
	protected final void executeBuildAwareJob() {
		Context.pushStep(getStep());
		try {
			executeStepAwareJob();
		} finally {
			Context.popStep();
		}
	}
	
	protected abstract void executeStepAwareJob();
	
}
