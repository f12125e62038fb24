/*
 * Grid job that, on the node it runs on, takes the step at its step path, casts it to CheckoutStep
 * and calls buildFinished on that step's repository.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.StepAwareJob;
import com.welremex.quickbuild.stepsupport.StepPath;

public class CheckoutBuildFinishJob extends StepAwareJob {

	private static final long serialVersionUID = 1L;

	public CheckoutBuildFinishJob(String taskId, Build build, StepPath stepPath) {
		super(taskId, build, stepPath);
	}

	@Override
	protected void executeStepAwareJob() {
		CheckoutStep checkoutStep = (CheckoutStep) getStep();
		checkoutStep.getRepository().buildFinished();
	}

}
