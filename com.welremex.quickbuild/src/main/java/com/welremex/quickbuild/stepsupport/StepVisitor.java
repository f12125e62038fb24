package com.welremex.quickbuild.stepsupport;

/**
 * Visits steps and may edit them.
 *
 */
public interface StepVisitor {
	
	/**
	 * Visit the specified step.
	 * 
	 * @param step
	 * 			Step to be visited
	 * @return
	 * 			Resulting step of the visit.
	 * 
	 */
	Step visit(Step step);
}
